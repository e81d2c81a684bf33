/*
 * Marks its subclasses as singletons, so create returns the object already in objectPool, and page
 * starts keep it.
 */
package com.prisavo.wae;

/**
 * An object made once per class and view; later creates get the same one.
 */
public abstract class WaeSingletonJsObject extends WaeAbstractJsObject {

    public WaeSingletonJsObject() {
        super();
    }

    @Override
    public int cate() {
        return CATE_SINGLETON;
    }
}
