package com.evvato.duet.tools.lang.dr1_0_0;

import java.util.StringTokenizer;

/**
*<br>
*<br>
*Returns class names without their package prefix.
*/

public class ClassName
{
   /**
   *<br>
   *obj.getClass().getName() = java.util.Date<br>
   *ClassName.getClassName(obj) = <b>Date</b>
   *
   *@param obj       the object whose class name is wanted
   *@return          the class name without its package
   *@exception       NullPointerException if object is null
   */

   public final static String getClassName(Object obj)
   {
      String sValue = "";

      // A null object throws rather than returning the empty default.
      if (obj != null)
         sValue = getClassName(obj.getClass().getName());
      else
         throw new NullPointerException("Class must be initialized");
      return sValue;
   }

   /**
   *<br>
   *<br>
   *
   *@param classObj  the class whose name is wanted
   *@return          the class name without its package
   *@exception       NullPointerException if class is null
   */

   public final static String getClassName(Class classObj)
   {
      String sValue = "";

      if (classObj != null)
         sValue = getClassName(classObj.getName());
      else
         throw new NullPointerException("Class must be initialized");
      return sValue;
   }

   /**
   *<br>
   *<br>
   *
   *@param sClassName  the fully qualified class name
   *@return            the last dot-separated part of the name
   *@exception         NullPointerException if name is null or empty
   */

   public final static String getClassName(String sClassName)
   {
      String sValue = "";

      // An empty name is rejected with the same NullPointerException as null.
      if (sClassName != null && sClassName.length() > 0)
      {
         String tokens[] = ClassName.parse(sClassName, ".");
         // The last dot-separated token is the simple name, e.g. "java.util.Date" gives "Date";
         // "$" is not a delimiter, so "a.Outer$Inner" gives "Outer$Inner".
         sValue = tokens[tokens.length - 1];
      }
      else
         throw new NullPointerException("Class must be initialized");
      return sValue;
   }

   /**
   *Returns an array of tokens.<br>
   *<br>
   *
   *@param sData     string data (i.e., a Sentence)
   *@param sDelim    the data delimeter (i.e., a space)
   *@return          the array of tokens
   */

   private final static String[] parse(String sData, String sDelim)
   {
      StringTokenizer st = new StringTokenizer(sData, sDelim);
      // The array is sized from countTokens() before reading, so it fits exactly; runs of dots
      // yield no empty tokens, e.g. "a..b" gives two.
      String         value[] = new String[st.countTokens()];
      int            count = 0;

      while (st.hasMoreTokens())
      {
         value[count ++] = st.nextToken();
      }
      return value;
   }
}
