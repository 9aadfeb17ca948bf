package com.evvato.duet.tools.lang.dr1_0_0;

/**
*<br>
*<br>
*The <b>Logger</b> class provides standard diagnostic output capabilities.
*/

public class Logger
{
   /**
    * Levels count down from 4 (DEBUG) to 1 (ERROR); a message shows when the threshold is at least
    * its level, so a threshold of 2 prints WARNING and ERROR only.
    */
   public final static int LOG_DEBUG   = 4;
   public final static int LOG_INFO    = 3;
   public final static int LOG_WARNING = 2;
   public final static int LOG_ERROR   = 1;

   private boolean bDebug = false;
   private String  className = "";

   public Logger()
   {
      super();

      // Uses the runtime class, so a subclass instance logs under the subclass's simple name.
      className = ClassName.getClassName(this);
   }

   /**
   *<br>
   *<br>
   *
   *@param oObj   the object
   *@param sMsg   the log message data
   */

   public final static void diag(Object oObj, String sMsg)
   {
      // A null object falls back to the "Diag" prefix; the Class overload has no such check, and
      // ClassName throws on null.
      if (oObj != null)
         System.out.println(ClassName.getClassName(oObj) +  ": " + sMsg);
      else
         System.out.println("Diag: " + sMsg);
   }

   /**
   *<br>
   *<br>
   *
   *@param classObj     the class
   *@param sMsg         the log message data
   */

   public final static void diag(Class classObj, String sMsg)
   {
         System.out.println(ClassName.getClassName(classObj) +  ": " + sMsg);
   }

   /**
   *<br>
   *<br>
   *
   *@param sClassName   the class name
   *@param sMsg         the log message data
   */

   public final static void diag(String sClassName, String sMsg)
   {
         System.out.println(sClassName +  ": " + sMsg);
   }

   /**
   *<br>
   *<br>
   *
   *@param oObj   the object
   *@param sMsg   the log message data
   */

   public final static void error(Object oObj, String sMsg)
   {
      if (oObj != null)
         System.out.println("ERROR: " + ClassName.getClassName(oObj) + ": " + sMsg);
      else
         System.out.println("ERROR: Diag: " + sMsg);
   }

   /**
   *<br>
   *<br>
   *
   *@param classObj     the class
   *@param sMsg         the log message data
   */

   public final static void error(Class classObj, String sMsg)
   {
         System.out.println("ERROR: " + ClassName.getClassName(classObj) +  ": " + sMsg);
   }

   /**
   *<br>
   *<br>
   *
   *@param sClassName   the class name
   *@param sMsg         the log message data
   */

   public final static void error(String sClassName, String sMsg)
   {
         System.out.println("ERROR: " +  sClassName +  ": " + sMsg);
   }

   /**
   *<br>
   *<br>
   *
   *@param sMsg   the log message data
   */

   public void diag(String sMsg)
   {
      // The name was fixed at construction and is not recomputed.
      System.out.println(className +  ": " + sMsg);
   }

   /**
   *<br>
   *<br>
   *
   *@param sMsg   the log message data
   */

   public void error(String sMsg)
   {
      System.out.println("ERROR: " + className +  ": " + sMsg);
   }

   /**
   *<br>
   *<br>
   *
   *@param sMsg   the log message data
   */

   public void debug(String sMsg)
   {
      // bDebug starts false, so debug output stays silent until enableDebug(true).
      if (bDebug)
         diag(sMsg);
   }

   /**
   *<br>
   *<br>
   *
   *@param bState   the debug state
   */

   public final void enableDebug(boolean bState)
   {
      bDebug = bState;
   }

   /**
   *<br>
   *<br>
   *
   *@return   the debug state
   */

   public final boolean isDebugEnabled()
   {
      return bDebug;
   }
}
