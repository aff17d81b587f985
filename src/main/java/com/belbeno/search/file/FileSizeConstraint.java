package com.belbeno.search.file;

import com.belbeno.search.ISearchConstraint;

/**
 * Finds the files of a size: equal to, at least or at most a number of bytes.
 */
public class FileSizeConstraint implements ISearchConstraint
{
   public static final int EQUAL = 0;
   public static final int GREATER_OR_EQUAL = 1;
   public static final int LESS_OR_EQUAL = 2;

   private final int m_type;
   private final long m_size;

   public FileSizeConstraint(int type, long size)
   {
      m_type = type;
      m_size = size;
   }

   /**
    * @return how the size of a file compares to {@link #getSize()}: {@link #EQUAL},
    * {@link #GREATER_OR_EQUAL} or {@link #LESS_OR_EQUAL}.
    */
   public int getType()
   {
      return m_type;
   }

   public long getSize()
   {
      return m_size;
   }
}
