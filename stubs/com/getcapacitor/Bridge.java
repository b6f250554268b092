// Stand-in for Capacitor's Android bridge (com.getcapacitor), only what Home calls.
package com.getcapacitor;

import android.content.Context;
import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

/** Holds the WebView and the plugins, and carries calls and events between the page and them. */
public class Bridge {
    /** The page's side of the events plugins send. */
    public interface EventListener {
        void onEvent(String plugin, String event, JSObject data);
    }

    private final Context context;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();

    Bridge(Context context, WebView webView, List<Class<? extends Plugin>> classes) {
        this.context = context;
        this.webView = webView;
        for (Class<? extends Plugin> c : classes) {
            try {
                Plugin p = c.getDeclaredConstructor().newInstance();
                p.bridge = this;
                p.name = c.getAnnotation(CapacitorPlugin.class).name();
                plugins.put(p.name, p);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Can't create plugin " + c.getName(), e);
            }
        }
        for (Plugin p : plugins.values()) p.load();
    }

    public Context getContext() { return context; }

    public WebView getWebView() { return webView; }

    public Plugin getPlugin(String name) { return plugins.get(name); }

    public void addEventListener(EventListener listener) { listeners.add(listener); }

    /**
     * The page's entry: runs plugin.method(options) on the calling thread; the future completes
     * with what the call resolves, or fails with what it rejects.
     */
    public CompletableFuture<JSObject> callPluginMethod(String plugin, String method, JSObject options) {
        PluginCall call = new PluginCall(options);
        Plugin p = plugins.get(plugin);
        try {
            Method m = p == null ? null : p.getClass().getMethod(method, PluginCall.class);
            if (m == null || !m.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException();
            m.invoke(p, call);
        } catch (NoSuchMethodException | IllegalAccessException e) {
            call.reject(plugin + "." + method + " is not implemented");
        } catch (InvocationTargetException e) {
            call.reject(String.valueOf(e.getCause().getMessage()));
        }
        return call.result;
    }

    void sendEvent(String plugin, String event, JSObject data) {
        for (EventListener l : listeners) l.onEvent(plugin, event, data);
    }

    void destroy() {
        for (Plugin p : plugins.values()) p.handleOnDestroy();
    }
}
