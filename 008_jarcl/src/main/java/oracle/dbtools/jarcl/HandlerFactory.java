package oracle.dbtools.jarcl;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

final class HandlerFactory implements URLStreamHandlerFactory
{
   @Override
   public URLStreamHandler createURLStreamHandler(String protocol)
   {
      if ("jarcl".equals(protocol))
         return NestedResourceHandler.INSTANCE;
      return builtInProtocol(protocol);
   }

   @SuppressWarnings("unchecked")
   private URLStreamHandler builtInProtocol(String protocol)
   {
      try
      {
         StringBuilder builder = new StringBuilder(SUN_PREFIX);
         builder.append(".");
         builder.append(protocol);
         Class<? extends URLStreamHandler> handlerClass = (Class<? extends URLStreamHandler>) Class.forName(builder.toString());
         return handlerClass.newInstance();
      }
      catch (InstantiationException ex)
      {
         // Returning null from a factory makes java.net.URL fall back to its built-in handler
         // search.
         return null;
      }
      catch (IllegalAccessException ex)
      {
         return null;
      }
      catch (ClassNotFoundException ex)
      {
         return null;
      }
   }

   private static final String SUN_PREFIX = "sun.net.www.protocol";
}
