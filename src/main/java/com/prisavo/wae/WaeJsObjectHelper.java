/*
 * Lets page script make Java objects and call their methods by name through reflection. create
 * resolves a class name, first under the jsobject package and then as a full name. It hands back
 * an existing persistent or singleton object when there is one. Otherwise it builds a new one and
 * keeps it in objectPool unless it is persistent. call finds the object by id in either pool,
 * picks a public method by name and argument count, converts each JSON argument to its parameter
 * type and returns the result as JSON text. onPageStarted and destory end the objects' lives as
 * pages change and the view goes.
 */
package com.prisavo.wae;

import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The bridge object "iwae": pages make objects of com.prisavo.wae.jsobject by their short name
 * and call their public methods by name, with the arguments as a JSON array.
 */
public class WaeJsObjectHelper {

    /**
     * Prefix that create tries first; it is also stripped from the class name to get the short
     * name that keys persistentObjectPool.
     */
    public static final String JSOBJECT_PACKAGE = "com.prisavo.wae.jsobject.";

    /** objects made by create, by objectId (persistent ones stay in persistentObjectPool) */
    public Map<Integer, WaeAbstractJsObject> objectPool = new ConcurrentHashMap<Integer, WaeAbstractJsObject>();
    /** one object per class and view, by short name, kept across page loads */
    public Map<String, WaeAbstractJsObject> persistentObjectPool = new ConcurrentHashMap<String, WaeAbstractJsObject>();
    public Handler mHandler = null;
    public Thread jsThread = null;

    private WaeWebView view;

    public WaeJsObjectHelper(WaeWebView view) {
        this.view = view;
    }

    @JavascriptInterface
    public int create(String name) {
        // Records the thread of the latest bridge call; @JavascriptInterface methods run on a
        // WebView background thread, not the UI thread.
        jsThread = Thread.currentThread();
        try {
            Class<?> cls;
            try {
                // A short name such as "RawKey" or "DATA.File" resolves here; anything else is
                // tried as a full class name.
                cls = Class.forName(JSOBJECT_PACKAGE + name);
            } catch (ClassNotFoundException e) {
                cls = Class.forName(name);
            }
            // Only concrete WaeAbstractJsObject subclasses may be made; 0 tells the page that
            // nothing was made.
            if (!WaeAbstractJsObject.class.isAssignableFrom(cls) || Modifier.isAbstract(cls.getModifiers())) {
                return 0;
            }
            // Example: com.prisavo.wae.jsobject.DATA.File gives "DATA.File", while a class outside
            // the package keeps its full name.
            String shortName = cls.getName().replaceAll(JSOBJECT_PACKAGE, "");
            // A persistent object already kept for this view is handed back instead of a second
            // one.
            WaeAbstractJsObject pooled = persistentObjectPool.get(shortName);
            if (pooled != null) {
                return pooled.getObjectId();
            }
            // Singletons live in objectPool, so a scan for one of the same class returns the one
            // already made.
            for (WaeAbstractJsObject one : objectPool.values()) {
                if (one.getClass() == cls && one.cate() == WaeAbstractJsObject.CATE_SINGLETON) {
                    return one.getObjectId();
                }
            }
            WaeAbstractJsObject object;
            try {
                // The WaeWebView constructor is preferred; a class without it needs a public
                // no-argument one and then gets the view through setWebView.
                Constructor<?> ctor = cls.getConstructor(WaeWebView.class);
                object = (WaeAbstractJsObject) ctor.newInstance(view);
            } catch (NoSuchMethodException e) {
                object = (WaeAbstractJsObject) cls.getConstructor().newInstance();
                object.setWebView(view);
            }
            // Persistent objects are left out because WaePersistentJsObject.setWebView has already
            // put them into persistentObjectPool.
            if (object.cate() != WaeAbstractJsObject.CATE_PERSISTENT) {
                objectPool.put(object.getObjectId(), object);
            }
            return object.getObjectId();
        } catch (Throwable e) {
            Log.w("wae", "iwae.create " + name + " failed: " + e);
            return 0;
        }
    }

    /**
     * Looks in objectPool first, then scans the persistent ones for the id; null when neither
     * holds it.
     */
    WaeAbstractJsObject find(int id) {
        WaeAbstractJsObject object = objectPool.get(id);
        if (object == null) {
            for (WaeAbstractJsObject one : persistentObjectPool.values()) {
                if (one.getObjectId() == id) {
                    return one;
                }
            }
        }
        return object;
    }

    @JavascriptInterface
    public String call(int id, String method, String argsJson) {
        jsThread = Thread.currentThread();
        WaeAbstractJsObject object = find(id);
        if (object == null) {
            Log.w("wae", "iwae.call: no object " + id);
            return "null";
        }
        try {
            // A null or empty argsJson counts as no arguments.
            JSONArray args = new JSONArray(argsJson == null || argsJson.isEmpty() ? "[]" : argsJson);
            Method chosen = null;
            // getMethods gives public methods, including inherited and static ones, in no set
            // order. The first with the right name and count is taken, and a later one replaces it
            // only when matches says its parameter kinds fit. Example: with f(int) and f(String)
            // and args ["a"], f(String) ends up chosen whichever comes first.
            for (Method m : object.getClass().getMethods()) {
                if (m.getName().equals(method) && m.getParameterTypes().length == args.length()
                        && (chosen == null || matches(m.getParameterTypes(), args))) {
                    chosen = m;
                }
            }
            if (chosen != null) {
                Class<?>[] types = chosen.getParameterTypes();
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    // A value that can't be converted throws JSONException, which is caught below
                    // and turns into "null".
                    values[i] = convert(args, i, types[i]);
                }
                return toJson(chosen.invoke(object, values));
            }
            Log.w("wae", "iwae.call: no method " + method + "/" + args.length() + " in " + object.getJsInterfaceName());
        } catch (InvocationTargetException e) {
            Log.w("wae", "iwae.call " + method + " failed", e.getCause());
        } catch (Exception e) {
            Log.w("wae", "iwae.call " + method + " failed", e);
        }
        return "null";
    }

    /** Whether each argument is of the kind (number or text) of its parameter, for overloads of one arity. */
    private static boolean matches(Class<?>[] types, JSONArray args) {
        for (int i = 0; i < types.length; i++) {
            boolean number = args.opt(i) instanceof Number;
            // A number fits primitive non-boolean parameters and Number subclasses; text,
            // booleans, null and nested JSON fit all the others.
            boolean numeric = types[i].isPrimitive() ? types[i] != boolean.class : Number.class.isAssignableFrom(types[i]);
            if (number != numeric) {
                return false;
            }
        }
        return true;
    }

    private static Object convert(JSONArray args, int i, Class<?> type) throws JSONException {
        if (args.isNull(i)) {
            // A JSON null becomes null for an object parameter; for a primitive one the value 0 is
            // converted instead, so an int gets 0 and a double 0.0.
            return type.isPrimitive() ? convert(new JSONArray("[0]"), 0, type) : null;
        }
        if (type == String.class) return args.getString(i);
        // getInt coerces, so a number such as 2.7 becomes 2 and numeric text such as "5" becomes
        // 5.
        if (type == int.class || type == Integer.class) return args.getInt(i);
        if (type == long.class || type == Long.class) return args.getLong(i);
        if (type == float.class || type == Float.class) return (float) args.getDouble(i);
        if (type == double.class || type == Double.class) return args.getDouble(i);
        if (type == boolean.class || type == Boolean.class) return args.getBoolean(i);
        // Any other parameter type receives the raw JSON value, such as a JSONObject; if it
        // doesn't fit, invoke throws and call returns "null".
        return args.get(i);
    }

    private static String toJson(Object result) {
        if (result == null) return "null";
        // Strings are quoted and escaped so the page can parse them as JSON.
        if (result instanceof String) return JSONObject.quote((String) result);
        // A returned object travels as its id, which the page can pass back to call.
        if (result instanceof WaeAbstractJsObject) return String.valueOf(((WaeAbstractJsObject) result).getObjectId());
        return String.valueOf(result);
    }

    /** A new page starts: the old page's general objects go, persistent ones are told. */
    public void onPageStarted() {
        // Walks a copy, so removals and each destory don't change the set being walked. Only
        // general objects go; singletons stay in objectPool across pages.
        for (WaeAbstractJsObject one : new ArrayList<WaeAbstractJsObject>(objectPool.values())) {
            if (one.cate() == WaeAbstractJsObject.CATE_GENERAL) {
                objectPool.remove(one.getObjectId());
                one.destory();
            }
        }
        // Persistent ones are not destroyed; each WaePersistentJsObject is told that a new page
        // began.
        for (WaeAbstractJsObject one : persistentObjectPool.values()) {
            if (one instanceof WaePersistentJsObject) {
                ((WaePersistentJsObject) one).onPageInitialized();
            }
        }
    }

    public void destory() {
        for (WaeAbstractJsObject one : persistentObjectPool.values()) {
            // Persistent objects with an interface name are destroyed before both pools are
            // emptied.
            if (one.getJsInterfaceName() != null) {
                one.destory();
            }
        }
        persistentObjectPool.clear();
        objectPool.clear();
        mHandler = null;
        view = null;
    }
}
