/*
 * Holds the two parts of a cache key to delete. DoveCacheUpdator removes idStatic alone when
 * idDynamic is empty, and otherwise removes idStatic + ":" + idDynamic.
 */
package com.dorbelia.dove.cache.aop;

public class CacheExpireEvent {
    private String idStatic;
    private String idDynamic;

    public CacheExpireEvent(String idStatic, String idDynamic) {
        this.idStatic = idStatic;
        this.idDynamic = idDynamic;
    }

    public String getIdStatic() {
        return idStatic;
    }

    public void setIdStatic(String idStatic) {
        this.idStatic = idStatic;
    }

    public String getIdDynamic() {
        return idDynamic;
    }

    public void setIdDynamic(String idDynamic) {
        this.idDynamic = idDynamic;
    }
}
