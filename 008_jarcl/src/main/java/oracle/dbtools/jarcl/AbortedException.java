/*
 * Unchecked exception that carries an InterruptedException as its cause.
 */
package oracle.dbtools.jarcl;

class AbortedException extends RuntimeException
{
   private static final long serialVersionUID = 2236095491324842043L;
   
   AbortedException(InterruptedException cause)
   {
      super(cause);
   }
}
