package app.stub;

/**
 * 
 * <p>
 * 类别: 默认的游戏平台
 */
public final class DefaultPlatform extends PlatformBase
{   
}
