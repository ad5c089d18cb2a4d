package com.duapps.ad;

/**
 * 加载广告的一个抽象
 */
public interface AdProvider {

}
