// Stand-in for ShareSDK's WeChat platform (the sign-in service is not rebuilt): its name only.
package cn.sharesdk.wechat.friends;

public class Wechat {
    public static final String NAME = "Wechat";
}
