/*
 * Starts an engine request for the mini player and routes its listener callbacks through a proxy.
 * start() saves the engine's current listener as the host. Then, on one background thread, it
 * stops the engine, installs the proxy and calls the private start with the native handle. Every
 * task and callback compares a volatile epoch captured at start. cancel() and a reported error
 * increment it, which silences older work. cancel() stops the engine and restores the saved
 * listener on the same thread, so this runs after any start task already queued.
 */
package ott.vlc;

import android.app.Activity;
import android.os.Handler;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Routes the TVBus engine listener through a proxy while a Mini request owns it.
 * Events are forwarded to the original host listener; once ownership has ended,
 * callbacks are ignored rather than sent to an activity being torn down.
 */
public final class MiniResolver116
{
    /**
     * A single thread runs start and cancel work in the order it was submitted.
     */
    static final ExecutorService source=Executors.newSingleThreadExecutor();
    static volatile long epoch;
    static volatile Activity owner;
    /**
     * original survives restarts, so the host listener is kept even when the engine currently
     * holds a proxy.
     */
    static Object ownedCore,original;

    static Object field(Object target,String name)throws Exception
    {
        // getDeclaredField searches only the runtime class itself, not its superclasses.
        Field field=target.getClass().getDeclaredField(name);field.setAccessible(true);return field.get(target);
    }

    static void listener(Object source,Object value)throws Exception
    {
        Class<?> listener=Class.forName("com.tvbus.engine.TVListener");
        source.getClass().getMethod("setTVListener",listener).invoke(source,value);
    }

    static void clearMessages(Activity activity)
    {
        // Reads the public static field playerHandler of the activity's class and drops its
        // messages 80 and 81; any lookup failure is ignored.
        try{Handler handler=(Handler)activity.getClass().getField("playerHandler").get(null);
            handler.removeMessages(80);handler.removeMessages(81);}catch(Exception ignored){}
    }

    public static void cancel(Activity activity)
    {
        // Incrementing the epoch first makes every queued task and live proxy from earlier starts
        // return early.
        epoch++;owner=null;clearMessages(activity);
        // ownedCore is cleared, so a second cancel without a new start does not stop the engine
        // again.
        final Object handle=ownedCore,prior=original;ownedCore=null;
        if(handle!=null)source.execute(new Runnable(){public void run(){
            try{handle.getClass().getMethod("stop").invoke(handle);listener(handle,prior);}
            catch(Exception ignored){}}});
    }

    public static boolean start(final Object handle,final String uri)
    {
        final Mini101.Session session=Mini101.session;
        // A request is started only while the flow is resolving; false leaves the caller to handle
        // the click itself.
        if(session==null||session.closed||!session.flow.resolving)return false;
        final long epoch=MiniResolver116.epoch;final Activity activity=session.activity;owner=activity;final int ticket=session.ticket;
        try
        {
            // Never adopt our own proxy when Mini restarts: sending it back into
            // the watched proxy's invocation handler is self-delegation, not a host.
            Object listener=field(handle,"tvListener");
            // A null or proxy listener keeps the previously saved host. Any other listener becomes
            // the new host.
            final Object prior=(listener==null||Proxy.isProxyClass(listener.getClass()))?original:listener;
            ownedCore=handle;original=prior;
            Runnable task=new Runnable(){public void run(){
                // These epoch checks, repeated between steps, stop the task part way if cancel()
                // runs meanwhile.
                if(epoch!=MiniResolver116.epoch)return;
                try
                {
                    // The previous request is stopped before the proxy takes
                    // this generation's callbacks.
                    handle.getClass().getMethod("stop").invoke(handle);
                    if(epoch!=MiniResolver116.epoch)return;
                    Class<?> type=Class.forName("com.tvbus.engine.TVListener");
                    Object proxy=Proxy.newProxyInstance(type.getClassLoader(),new Class<?>[]{type},new InvocationHandler()
                    {@Override public Object invoke(Object proxy,Method method,Object[] args)
                    {
                        // Object methods are answered locally with identity semantics and skip the
                        // epoch check.
                        if(method.getDeclaringClass()==Object.class)
                        {
                            if(method.getName().equals("hashCode"))return System.identityHashCode(proxy);
                            if(method.getName().equals("equals"))return proxy==args[0];
                            return "OTT request listener";
                        }
                        // Forwarding happens later on the main thread, so the engine always gets
                        // null back.
                        if(epoch!=MiniResolver116.epoch)return null;
                        Mini101.mainHandler.post(new Runnable(){public void run(){
                            // The request is still current only if the epoch, owner and session
                            // all match and the session is open.
                            if(epoch!=MiniResolver116.epoch||owner!=activity||Mini101.session!=session||session.closed)return;
                            try
                            {
                                // An onStop with a nonzero errno is reported by
                                // Mini and not forwarded to the host listener.
                                if(method.getName().equals("onStop")&&args!=null&&args.length>0
                                    &&new JSONObject(String.valueOf(args[0])).optInt("errno",0)!=0)
                                {
                                    // For args {"errno":5}, the epoch is bumped to silence later
                                    // callbacks and sourceError receives 5. An errno of 0 or none
                                    // is forwarded instead.
                                    MiniResolver116.epoch++;owner=null;Mini101.sourceError(activity,new JSONObject(String.valueOf(args[0])).optInt("errno",0));return;
                                }
                                // Any other callback reaches the host listener with the same
                                // arguments, on the main thread.
                                if(prior!=null)method.invoke(prior,args);
                            }
                            catch(Exception ignored){}
                        }});
                        return null;
                    }});
                    listener(handle,proxy);
                    if(epoch!=MiniResolver116.epoch)return;
                    // The private start(long,String) receives the handle's own native handle.
                    long native_handle=((Number)field(handle,"nativeHandle")).longValue();
                    Method startMethod=handle.getClass().getDeclaredMethod("start",long.class,String.class);
                    startMethod.setAccessible(true);
                    startMethod.invoke(handle,Long.valueOf(native_handle),uri);
                }
                catch(Exception e)
                {
                    // A failure inside the task is reported only if the epoch is unchanged and the
                    // session ticket is still alive.
                    Mini101.mainHandler.post(new Runnable(){public void run(){if(epoch==MiniResolver116.epoch&&session.alive(ticket))Mini101.sourceError(activity);}});
                }
            }};
            source.execute(task);return true;
        }
        catch(Exception e)
        {
            // Reflective preparation failed; report it as a source error.
            Mini101.mainHandler.post(new Runnable(){public void run(){if(epoch==MiniResolver116.epoch&&session.alive(ticket))Mini101.sourceError(activity);}});
            // Returns true even here, because the error is reported through the posted
            // sourceError.
            return true;
        }
    }
}
