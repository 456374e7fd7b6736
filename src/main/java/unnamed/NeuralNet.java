/*
 * Loads a two-layer fixed-point network from resources and evaluates it, with 1 << 22 standing for
 * 1.0. Inputs feed a hidden layer of columns units and then outputs units, and each unit's sum is
 * squashed using the shared lookup table. The static block loads that table once per class; each
 * constructor reads its own weights, and evaluate reuses the hidden and activations buffers on
 * every call.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import se.melterel.bg.Backgammon;

public final class NeuralNet
{
	private short rows;
	private short columns;
	private short outputs;
	private int[] biases;
	private int[] outputBiases;
	private int[] weights;
	private int[] outputWeights;
	private long[] hidden;
	private long[] activations;
	private static long[] table;
	private static final long maxValue;

	static {
		// The table resource holds one count byte followed by that many 64-bit values read by
		// DataInputStream; an IOException is ignored.
		DataInputStream d = new DataInputStream(
			(new Object()).getClass().getResourceAsStream("/data/e"));
		try {
			table = new long[d.readByte()];
			for (int i = 0; i < table.length; i++)
				table[i] = d.readLong();
			d.close();
		} catch (IOException e) {}
		maxValue = 17592186044416L / ((1 << 22) + 
		Long.parseLong("83594032450"));
	}

	public NeuralNet(String fname)
	{
		super();
		activations = new long[5];
		try {
			int numWeights;

			InputStream s =
				(new Byte((byte) 0)).getClass().getResourceAsStream(
				fname + "." + 0);
			// Header: rows, columns and outputs as 16-bit big-endian values, followed by 8 skipped
			// bytes.
			rows = (short) (((short) s.read() << 8) | (short) s.read());
			columns = (short) (((short) s.read() << 8) | (short) s.read());
			outputs = (short) (((short) s.read() << 8) | (short) s.read());
			s.skip(8);
			numWeights = rows * columns + columns * outputs +
				outputs + columns;
			biases = new int[columns];

			for (int i = 0; i < columns; i++)
				biases[i] = (s.read() << 24) |
					(s.read() << 16) |
					(s.read() << 8) |
					(s.read());

			outputBiases = new int[outputs];

			for (int i = 0; i < outputs; i++)
				outputBiases[i] = (s.read() << 24) |
					(s.read() << 16) |
					(s.read() << 8) |
					(s.read());

			// Weights may span numbered resources fname.0, fname.1 and so on, the next being
			// opened when the current one ends. Only the first byte of a weight is checked for the
			// end, so each part must end on a 4-byte boundary. Weights are stored from the last
			// row and column backwards.
			int n = 1;
			weights = new int[rows * columns];

			for (int i = rows - 1; i >= 0; i--) {
				for (int j = columns - 1; j >= 0; j--) {
					int read = s.read();
					if (read == -1) {
						s.close();
						s = (new Byte((byte) 0)).getClass().
							getResourceAsStream(fname + "." + n++);
						weights[i * columns + j] =
							(s.read() << 24) |
							(s.read() << 16) |
							(s.read() << 8) |
							(s.read());
						// Progress is 100 minus the share of values still to read, reported only
						// when a part changes.
						Backgammon.getInstance().setProgress((byte) ((long) 100 -
							(100 * (i * columns + j + columns + outputs)) / numWeights));
					} else {
						weights[i * columns + j] = (read << 24) |
							(s.read() << 16) |
							(s.read() << 8) |
							(s.read());
					}
				}
			}

			outputWeights = new int[columns * outputs];

			for (int i = columns - 1; i >= 0; i--) {
				for (int j = outputs - 1; j >= 0; j--) {
					outputWeights[i * outputs + j] = (s.read() << 24) |
						(s.read() << 16) |
						(s.read() << 8) |
						(s.read());
				}
			}

			s.close();
			hidden = new long[columns];
		} catch (Exception e) {}
	}

	/**
	 * Returns the internal activations array, which the next call overwrites; outputs must not
	 * exceed its 5 slots.
	 */
	public final long[] evaluate(long[] inputs)
	{
		for (int i = columns - 1; i >= 0; i--)
			hidden[i] = biases[i];

		for (int i = rows - 1; i >= 0; i--) {
			long xi;

			// Zero inputs are skipped, and an input of exactly 1.0 adds the weights without a
			// multiply.
			if ((xi = inputs[i]) != 0) {
				if (xi == (1 << 22)) {
					int w = i * columns + columns - 1;
					for (int j = columns - 1; j >= 0; j--)
						hidden[j] += weights[w--];
					continue;
				}

				int w = i * columns + columns - 1;
				for (int j = columns - 1; j >= 0; j--)
					hidden[j] += (xi * weights[w--]) >> 22;
			}
		}

		for (int i = columns - 1; i >= 0; i--) {
			long x = hidden[i] < 0 ? -hidden[i] : hidden[i];
			long y;

			// Magnitudes of 100 units or more saturate to 1 or 0 by sign; below that, the table
			// entry for the integer part is scaled and mapped through s / (1 + s).
			if ((y = (x >> 22)) < 100) {
				long yPrime = table[(int) y] *
					(((10 - y) << 22) + (x)) >> 22;

				hidden[i] = ((hidden[i] > 0) ?
					(yPrime << 22) : (17592186044416L)) /
					((1 << 22) + yPrime);
			} else {
				hidden[i] = hidden[i] > 0 ? (1L << 22) - maxValue : maxValue;
			}
		}

		for (int i = outputs - 1; i >= 0; i--) {
			long sum = outputBiases[i];

			for (int j = columns - 1; j >= 0; j--)
				sum += (hidden[j] * outputWeights[i + j * outputs]) >> 22;

			long x;
			long y;

			// Output sums are scaled by 10 before the lookup, unlike the hidden sums.
			if ((y = ((x = 10 * (sum < 0 ? -sum : sum)) >> 22)) < 100) {
				long yPrime = table[(int) y] *
					(((10 - y) << 22) + (x)) >> 22;

				activations[i] = ((sum > 0 ? (yPrime << 22) : (17592186044416L)) /
					((1 << 22) + yPrime));
			} else {
				activations[i] = sum > 0 ? (1L << 22) - maxValue : maxValue;
			}
		}

		return activations;
	}
}
