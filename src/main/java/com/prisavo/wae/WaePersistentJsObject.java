/*
 * Keeps one object per class and view: setWebView files it into the view helper's
 * persistentObjectPool, which create checks before making another, and the helper's onPageStarted
 * calls onPageInitialized on it at each page start.
 */
package com.prisavo.wae;

/**
 * An object kept once per class and view across page loads; it is told of each new page.
 */
public abstract class WaePersistentJsObject extends WaeAbstractJsObject {

    public WaePersistentJsObject() {
        super();
    }

    public WaePersistentJsObject(WaeWebView view) {
        super();
        setWebView(view);
    }

    @Override
    protected void setWebView(WaeWebView view) {
        if (view != null && view.jsObjectHelper != null) {
            // create finds this object only when getJsInterfaceName returns the short name that
            // create derives from the class; registration is skipped when the view has no helper
            // yet.
            view.jsObjectHelper.persistentObjectPool.put(getJsInterfaceName(), this);
        }
        super.setWebView(view);
    }

    protected void onPageInitialized() {
    }

    @Override
    public int cate() {
        return CATE_PERSISTENT;
    }
}
