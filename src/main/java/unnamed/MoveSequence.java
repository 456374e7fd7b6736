/*
 * Records up to four (from, to) steps in a fixed 8-byte array, with stepIndex counting bytes
 * written; a destination of 0 marks a bear-off.
 */
package unnamed;

public final class MoveSequence
{
	public byte[] steps;
	private byte stepIndex;

	public MoveSequence()
	{
		steps = new byte[8];
	}

	public final void addStep(byte from, byte to)
	{
		// At most four steps fit in the eight bytes.
		steps[this.stepIndex++] = from;
		steps[this.stepIndex++] = to;
	}

	public final byte[] lastStep()
	{
		// Needs at least one step already added.
		return new byte[]{ steps[stepIndex - 2], steps[stepIndex - 1] };
	}

	public MoveSequence(MoveSequence prev)
	{
		steps = new byte[8];
		System.arraycopy(prev.steps, 0, steps, 0, 8);
		stepIndex = prev.stepIndex;
	}

	public final void reset()
	{
		// Only the count is cleared; old bytes stay until overwritten.
		stepIndex = 0;
	}

	public final byte moveCount()
	{
		return (byte) (stepIndex >> 1);
	}

	public final MoveSequence mirror()
	{
		byte[] original = new byte[8];

		System.arraycopy(steps, 0, original, 0, 8);

		for (int i = 0; i < 8; i++) {
			// In place, each point p becomes 25 - p, except bear-off destinations of 0, so bar 0
			// turns into 25.
			steps[i] = (byte) ((original[i] == 0 && (i % 2 == 1)) ? 0 : 25 - original[i]);
		}

		return this;
	}
}
