package com.fenvavio.etmetb.decompress;

import com.fenvavio.etmetb.constants.Atom;

import java.util.List;

/**
 * {@code InstructionAtom} is a an atom and a count for the atom.
 *
 */
public class InstructionAtom
{
	private long count;
	private Atom atom;

	/**
	 * Create an atom and it's count.
	 *
	 * @param atom	the atomic value
	 * @param count	the number of times this atom repeats
	 */
	InstructionAtom(Atom atom, long count)
	{
		this.atom = atom;
		this.count = count;
	}

	/**
	 * @return the atomic value
	 */
	public Atom getAtom()
	{
		return atom;
	}

	/**
	 * @return the number of times this atom repeats
	 */
	public long getCount()
	{
		return count;
	}
	
	/**
	 * Add to the count field of this InstructionAtom.
	 * 
	 * If this would result in a long overflow instead throw an IllegalStateException that can also be thrown if attempting to add a negative number that would reduce the count to a value less than 0.
	 * 
	 * @param freshAtoms	the number of new atoms to add to the count field
	 * @throws IllegalStateException if adding this value would reduce the count value below 0 or overflow the long
	 */
	public void addToCount(long freshAtoms)
	{
		// A long overflow wraps to a negative sum, so this one test catches both overflow
		// (Long.MAX_VALUE + 1) and a negative total. On failure the count is left unchanged.
		if (count + freshAtoms < 0)
			throw new IllegalStateException("Atomic count overflowed - check for overflow before adding.");
		count += freshAtoms;
	}

	@Override
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append('(');
		buffer.append(atom.toString());
		buffer.append(',');
		buffer.append(count);
		buffer.append(')');
		return buffer.toString();
	}

	/**
	 * Compare two lists of atoms, for testing.
	 * 
	 * Throws NullPointerException for either lists at null.
	 * 
	 * @param one the first list of atoms
	 * @param two the second list of atoms - the parameters can be swapped without incurring a different result
	 * @return true only if both lists expand to the same sequence of atoms
	 */
	public static boolean listsEqual(List<InstructionAtom> one, List<InstructionAtom> two)
	{
		if (one == null)
			throw new NullPointerException("Null argument passed in");
		if (two == null)
			throw new NullPointerException("Null argument passed in");
		long sumTwo = 0;
		for (int i = 0; i < two.size(); i++)
		{
			sumTwo += two.get(i).getCount();
		}
		long sumOne = 0;
		for (int i = 0; i < one.size(); i++)
		{
			sumOne += one.get(i).getCount();
		}
		// Different totals cannot expand to the same sequence, and equal totals keep the walk
		// below within both lists.
		if (sumOne != sumTwo)
			return false;
		long loopSum = 0;
		int oneSum = 0;
		int twoSum = 0;
		int oneIndex = 0;
		int twoIndex = 0;
		// walk both lists one atom at a time, moving on once an entry's count is used up
		while (loopSum < sumOne)
		{
			loopSum++;
			if (one.get(oneIndex).getCount() <= oneSum)
			{
				oneIndex ++;
				oneSum = 0;
			}
			if (two.get(twoIndex).getCount() <= twoSum)
			{
				twoIndex ++;
				twoSum = 0;
			}
			if (!one.get(oneIndex).getAtom().equals(two.get(twoIndex).getAtom()))
				return false;
			oneSum ++;
			twoSum ++;
		}
		return true;
	}
}
