/*
 * Caches one ad provider per placement id for the whole process, so repeated requests for a
 * placement reuse one AdLoader instead of building another. getInstance lazily creates the
 * singleton under a class-level lock and keeps the application context rather than the caller's.
 * getOrCreate then looks up or inserts into a SparseArray while holding a lock on that array.
 */
package com.duapps.ad;

import android.content.Context;
import android.util.SparseArray;

/**
 * 根据广告位对{@link AdLoader}在程序内进行缓存，避免重复请求
 */
public class AdLoaderCache {
    private static AdLoaderCache instance;
    /**
     * Keyed by placement id; entries are only ever added, never removed.
     */
    private SparseArray<AdProvider> cache = new SparseArray<AdProvider>();
    private Context context;

    private AdLoaderCache(Context context) {
        this.context = context;
    }

    public static AdLoaderCache getInstance(Context context) {
        synchronized (AdLoaderCache.class) {
            if (instance == null) {
                instance = new AdLoaderCache(context.getApplicationContext());
            }
        }

        return instance;
    }

    /**
     * 根据 placement id，获取指定的{@link AdLoader}，如果不存在，则新建一个
     * 
     * @param placementId 广告位id
     * @param count 该广告位最大索要数量
     * @param placement 广告位类型名
     * @return 根据placementId返回一个对应的AdLoader对象
     */
    public AdProvider getOrCreate(int placementId, int count, String placement) {
        synchronized (cache) {
            AdProvider provider;
            // The first call for a placement fixes its count and placement name; later calls with
            // other values get the existing provider unchanged.
            if (cache.indexOfKey(placementId) >= 0) {
                provider = cache.get(placementId);
            } else {
                provider = new AdLoader(context, placementId, count, placement);
                cache.put(placementId, provider);
            }

            return provider;
        }
    }
}
