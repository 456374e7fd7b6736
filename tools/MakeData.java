import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes the computer player's data under a resources folder: /data/e (NeuralNet's exp table),
 * /data/equities (EquityModel's match equity table, from mec26.xml of Debian's gnubg-data) and
 * /contact/nn.* and /race/nn.* (the first two nets of gnubg.wd from Debian's gnubg, in NeuralNet's
 * format).
 *
 * Run: java tools/MakeData.java GNUBG_WD MEC26_XML src/main/resources
 */
public class MakeData {
    /**
     * With 2^22 as 1.0, an int holds values up to about ±512 (2^31 / 2^22).
     */
    static final double ONE = 1 << 22;
    static final int SPLIT = 4; // files each net's hidden weights are spread over

    public static void main(String[] args) throws IOException {
        Path out = Path.of(args[2]);
        writeExpTable(out.resolve("data/e"));
        writeEquities(Path.of(args[1]), out.resolve("data/equities"));
        ByteBuffer wd = ByteBuffer.wrap(Files.readAllBytes(Path.of(args[0]))).order(ByteOrder.LITTLE_ENDIAN);
        // gnubg.wd opens with these two floats before the first net.
        wd.getFloat(); // magic
        wd.getFloat(); // version
        // The nets are read in file order, so contact must come before race.
        writeNet(wd, out.resolve("contact/nn"), true);
        writeNet(wd, out.resolve("race/nn"), false);
    }

    /** table[i] = e^(i/10) / 10, so that table[y] * (10 - y + x) approximates e^(x/10). */
    static void writeExpTable(Path file) throws IOException {
        Files.createDirectories(file.getParent());
        try (DataOutputStream d = new DataOutputStream(new FileOutputStream(file.toFile()))) {
            // The entry count. Entry 0 is e^0 / 10 = 0.1, stored as round(0.1 * 4194304) = 419430.
            d.writeByte(100);
            for (int i = 0; i < 100; i++)
                d.writeLong(Math.round(Math.exp(i / 10.0) / 10 * ONE));
        }
    }

    /** The pre-Crawford table in thousandths: [own points needed - 1][opponent's - 1]. */
    static void writeEquities(Path xml, Path file) throws IOException {
        String text = Files.readString(xml);
        // Only the pre-Crawford table is kept. indexOf finds the first opening tag and the first
        // closing tag.
        String pre = text.substring(text.indexOf("<pre-crawford-table"), text.indexOf("</pre-crawford-table>"));
        List<List<Short>> rows = new ArrayList<>();
        Matcher row = Pattern.compile("<row>(.*?)</row>", Pattern.DOTALL).matcher(pre);
        while (row.find()) {
            List<Short> values = new ArrayList<>();
            Matcher me = Pattern.compile("<me>\\s*([0-9.]+)\\s*</me>").matcher(row.group(1));
            while (me.find())
                values.add((short) Math.round(Double.parseDouble(me.group(1)) * 1000));
            rows.add(values);
        }
        Files.createDirectories(file.getParent());
        try (DataOutputStream d = new DataOutputStream(new FileOutputStream(file.toFile()))) {
            d.writeShort(rows.size());
            // The column count is taken from the first row.
            d.writeShort(rows.get(0).size());
            for (List<Short> values : rows)
                for (short v : values)
                    d.writeShort(v);
        }
    }

    /**
     * Reads one net of gnubg.wd and writes it as fname.0, fname.1 ...: shorts rows, columns,
     * outputs, 8 unused bytes, hidden and output thresholds, then the hidden weights and the output
     * weights, each with both indices counting down, all as big-endian ints of value * 2^22.
     */
    static void writeNet(ByteBuffer wd, Path fname, boolean contact) throws IOException {
        int rows = wd.getInt(), columns = wd.getInt(), outputs = wd.getInt();
        // The next three fields are read only to step past them.
        wd.getInt(); // trained
        wd.getFloat(); // beta hidden (0.1, as NeuralNet's hidden logistic(h / 10))
        wd.getFloat(); // beta output (1.0)
        double[][] hidden = new double[rows][columns];
        double[][] output = new double[outputs][columns];
        double[] hiddenThresholds = new double[columns], outputThresholds = new double[outputs];
        for (double[] r : hidden) for (int j = 0; j < columns; j++) r[j] = wd.getFloat();
        for (double[] r : output) for (int j = 0; j < columns; j++) r[j] = wd.getFloat();
        for (int j = 0; j < columns; j++) hiddenThresholds[j] = wd.getFloat();
        for (int k = 0; k < outputs; k++) outputThresholds[k] = wd.getFloat();
        if (contact) {
            // A threshold past the format's +-512 is spread over the inputs that always count each
            // side's 15 checkers, so no hidden sum changes.
            double[] counts = checkerCounts();
            for (int j = 0; j < columns; j++) {
                // 511 keeps a margin under the ±512 that fixed accepts.
                if (Math.abs(hiddenThresholds[j]) < 511) continue;
                // Each side's counted inputs sum to 15, so both sides give 30. share * 30 equals
                // the old threshold, e.g. -600 gives a share of -20.
                double share = hiddenThresholds[j] / 30;
                for (int i = 0; i < rows; i++) hidden[i][j] += share * counts[i];
                hiddenThresholds[j] = 0;
            }
        }
        Files.createDirectories(fname.getParent());
        // File .0 holds the header, the thresholds and the first part of the hidden weights.
        DataOutputStream d = new DataOutputStream(new FileOutputStream(fname + ".0"));
        d.writeShort(rows);
        d.writeShort(columns);
        d.writeShort(outputs);
        d.write(new byte[8]);
        for (double t : hiddenThresholds) d.writeInt(fixed(t));
        for (double t : outputThresholds) d.writeInt(fixed(t));
        int file = 0, written = 0;
        for (int i = rows - 1; i >= 0; i--) {
            for (int j = columns - 1; j >= 0; j--) {
                // A new file starts after every rows * columns / SPLIT weights, e.g. 32000 / 4 =
                // 8000. With integer division any remainder stays in the last file.
                if (written++ == (file + 1) * (rows * columns / SPLIT)) {
                    d.close();
                    d = new DataOutputStream(new FileOutputStream(fname + "." + ++file));
                }
                d.writeInt(fixed(hidden[i][j]));
            }
        }
        // The output weights follow the last hidden weights in the last file.
        for (int j = columns - 1; j >= 0; j--)
            for (int k = outputs - 1; k >= 0; k--)
                d.writeInt(fixed(Math.max(-511.99, Math.min(511.99, output[k][j]))));
        d.close();
    }

    /**
     * Coefficients c with sum(c[i] * input[i]) = 15 for each side: per point 1, 2, 3, 2 (the bar's
     * inputs 1, 1, 1, 2), and 5 for each of its three borne-off inputs.
     */
    static double[] checkerCounts() {
        // 250 slots: 100 point inputs per side, then borne-off inputs from 200 and from 225.
        double[] c = new double[250];
        for (int side = 0; side < 2; side++) {
            for (int p = 0; p < 25; p++) {
                // Four inputs for each of 25 points, where p = 24 is the bar.
                int at = side * 100 + p * 4;
                c[at] = 1;
                c[at + 1] = p == 24 ? 1 : 2;
                c[at + 2] = p == 24 ? 1 : 3;
                c[at + 3] = 2;
            }
            // Side 0's borne-off inputs are 200 to 202, and side 1's are 225 to 227.
            for (int k = 0; k < 3; k++) c[(side == 0 ? 200 : 225) + k] = 5;
        }
        return c;
    }

    static int fixed(double v) {
        long f = Math.round(v * ONE);
        // The value fails when v * 2^22 leaves the int range, i.e. when |v| is about 512 or more.
        if (f != (int) f) throw new IllegalStateException("out of range: " + v);
        return (int) f;
    }
}
