/*
 * Supplies the LibVLC option list, a reflective method call and a short error code taken from the
 * deepest cause of an exception.
 */
package ott.vlc;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Locale;

/** Shared LibVLC options and reflection helpers. */
public final class MiniVlc104
{
    public static ArrayList<String> options()
    {
        ArrayList<String>values=new ArrayList<>();
        // The caching option passes through LiveTv219.networkOption before it is added.
        values.add(LiveTv219.networkOption("--network-caching=1500"));values.add("--no-video-title-show");
        return values;
    }

    public static Object invoke(Object target,String method,Class<?>[] types,Object...values)throws Exception
    {
        Method selected=target.getClass().getMethod(method,types);
        // A public method on a non-public class can't be invoked reflectively without
        // setAccessible.
        if(!Modifier.isPublic(selected.getDeclaringClass().getModifiers()))selected.setAccessible(true);
        return selected.invoke(target,values);
    }

    public static String errorCode(Throwable error)
    {
        // Follows at most six cause links.
        Throwable cause=error;for(int i=0;i<6&&cause.getCause()!=null;i++)cause=cause.getCause();
        String code=cause.getClass().getSimpleName().toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9_]","");
        // ArrayIndexOutOfBoundsException becomes ARRAYINDEXOUTOFBOUNDSEXCEPTI, cut to 28
        // characters.
        return code.substring(0,Math.min(28,code.length()));
    }
}
