package com.zalmefen.passguardpro;

/**
 * 编译配置类
 */
public final class BuildConfig {
    // 当前构建的 Application ID
    public static final String APPLICATION_ID = "com.zalmefen.passguardpro.direct";
    
    // 构建类型
    public static final String BUILD_TYPE = "debug";
    
    // 风味名称
    public static final String FLAVOR = "standalone";
    
    // 版本代码
    public static final int VERSION_CODE = 1;
    
    // 版本名称
    public static final String VERSION_NAME = "1.0-direct";
    
    // 调试模式
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    
    /**
     * 是否为 Google Play 版本
     */
    public static final boolean IS_GOOGLE_PLAY = false;
}
