/*
 * Enumerations shared across the app, along with their conversions to display text, colours and
 * custom string forms. WELLPage identifies screens and maps each one to a Chinese page label.
 * AssessResult and getAssessResultColor turn assessment outcomes into string and colour resources.
 * sexToString and sexFromString convert Sex through R.array.sex by position. Several enums
 * override toString, so their string form differs from the constant name. All conversions are
 * stateless and read resources from the caller's Context.
 */
package com.obroria.common;

import android.content.Context;

import com.obroria.health.R;

public class WREnum {

    /**
     * Screen identifiers; the trailing comments name each screen.
     */
    public enum WELLPage {
        unknown,

        launch,//启动页

        register,//注册
        get_password,//找回密码
        login,//登录

        main,//主界面
        main_sub_rehab,//康复
        treat_body_selector,//人体图
        treat_disease,//快速缓解
        treat_disease_rehab,//快速缓解方案
        treat_stage,//方案步骤

        pro_treat_disease,//进度追踪定制详情
        pro_treat_question,//定制方案问题
        pro_treat_question_index,//定制方案问卷
        pro_treat_rehab,//定制方案详情
        pro_treat_rehab_feed_back,//定制方案反馈

        main_sub_prevent,//预防

        assess_projects,//肌力测试
        assess_question,//测试问题
        assess_question_index,//测试问卷
        assess_result,//测试结果

        main_sub_discovery,//发现
        discovery_category,//文章类别
        news_detail,//资讯详情
        news_list,//资讯列表

        faq,//FAQ

        me,//个人中心
        rehab_notify,//康复提醒
        my_assess,//健康追踪
        my_pro_treat_rehab,//我的方案
        bind,//帐号绑定
        user_basic,//个人资料
        user_basic_modify,//修改个人资料
        notification_push,//消息推送
        health_sync,//同步数据
        setting,//常规设置
        rate,//评分
        complain,//反馈
        about,//关于
        agreement,//用户协议

        progress_assess_detail,//进度追踪测试详情
        expert_list,//专家列表
        expert_detail,//专家详情
        expert_reply,//专家回复

        physio_desc,//物理治疗介绍
        favor_list,//用户收藏
        prevent_disease,//慢病预防
        alarm,
        common_diseases;

        /**
         * Starts from the general-page label, which only unknown keeps, since every other constant
         * has a case. login and main share the main-page label, and alarm shares rehab_notify's
         * label, so a label cannot be mapped back to a single constant.
         */
        public String toPageName() {
            String value = "一般页";
            switch (this) {
                case unknown:
                    break;
                case launch:
                    value = "启动页";
                    break;
                case register:
                    value = "注册";
                    break;
                case get_password:
                    value = "找回密码";
                    break;
                case login:
                case main:
                    value = "主页";
                    break;
                case main_sub_rehab:
                    value = "康复";
                    break;
                case assess_projects:
                    value = "肌力测试";
                    break;
                case assess_question:
                    value = "测试问题";
                    break;
                case assess_question_index:
                    value = "测试问卷";
                    break;
                case assess_result:
                    value = "测试结果";
                    break;
                case rehab_notify:
                    value = "康复提醒";
                    break;
                case my_assess:
                    value = "健康追踪";
                    break;
                case my_pro_treat_rehab:
                    value = "我的方案";
                    break;
                case bind:
                    value = "帐号绑定";
                    break;

                case notification_push:
                    value = "消息推送";
                    break;
                case health_sync:
                    value = "同步数据";
                    break;
                case setting:
                    value = "常规设置";
                    break;
                case rate:
                    value = "评分";
                    break;
                case complain:
                    value = "反馈";
                    break;
                case expert_list:
                    value = "专家列表";
                    break;
                case expert_detail:
                    value = "专家详情";
                    break;
                case expert_reply:
                    value = "专家回复";
                    break;
                case faq:
                    value = "FAQ";
                    break;
                case me:
                    value = "个人中心";
                    break;
                case news_detail:
                    value = "资讯详情";
                    break;
                case news_list:
                    value = "资讯列表";
                    break;
                case physio_desc:
                    value = "物理治疗介绍";
                    break;
                case agreement:
                    value = "用户协议";
                    break;
                case about:
                    value = "关于";
                    break;
                case progress_assess_detail:
                    value = "进度追踪测试详情";
                    break;
                case pro_treat_disease:
                    value = "进度追踪定制详情";
                    break;
                case pro_treat_question:
                    value = "定制方案问题";
                    break;
                case pro_treat_question_index:
                    value = "定制方案问卷";
                    break;
                case pro_treat_rehab:
                    value = "定制方案详情";
                    break;
                case pro_treat_rehab_feed_back:
                    value = "定制方案反馈";
                    break;
                case treat_body_selector:
                    value = "人体图";
                    break;
                case treat_disease:
                    value = "快速缓解";
                    break;
                case treat_disease_rehab:
                    value = "快速缓解方案";
                    break;
                case treat_stage:
                    value = "方案步骤";
                    break;
                case user_basic:
                    value = "个人资料";
                    break;
                case user_basic_modify:
                    value = "修改个人资料";
                    break;
                case main_sub_prevent:
                    value = "预防";
                    break;
                case main_sub_discovery:
                    value = "发现";
                    break;
                case discovery_category:
                    value = "文章类别";
                    break;
                case favor_list:
                    value = "用户收藏";
                    break;
                case prevent_disease:
                    value = "慢病预防";
                    break;
                case alarm:
                    value = "康复提醒";
                    break;
                // With no break here, control runs into default, which does nothing, so the label
                // set on the line above stands.
                case common_diseases:
                    value = "常见疾病史";
                default:
                    break;
            }
            return value;
        }


    }

    public enum DeviceType {
        unknown,
        iPhone,
        iPad,
        android
    }

    public enum OperationType {
        like,
        share,
        notification,
        favor,
        user_common_diseases,// 添加个人常见疾病关联
        disease_photo;      // 疾病图片

        /**
         * user_common_diseases and disease_photo return custom strings, and the other constants
         * return their names, so use name() wherever the constant name itself is needed.
         */
        public String toString() {
            if (this == user_common_diseases)
                return "userCommonDisease";
            if (this == disease_photo)
                return "diseases";
            return super.toString();
        }
    }

    /**
     * Gives the same mapping as AssessResult.getColor. The default label is grouped with pass so
     * the compiler sees color as always assigned. A null value throws NullPointerException at the
     * switch.
     */
    public static int getAssessResultColor(Context context, AssessResult value) {
        int color;
        switch (value) {
            default:
            case pass:
                color = context.getResources().getColor(R.color.assess_result_pass);
                break;
            case fail:
                color = context.getResources().getColor(R.color.assess_result_fail);
                break;
            case excellent:
                color = context.getResources().getColor(R.color.assess_result_excellent);
                break;
        }
        return color;
    }

    public enum AssessResult {

        fail,
        pass,
        excellent;

        /**
         * pass is the starting resource, so only fail and excellent need cases.
         */
        public String description(Context context) {
            int resId = R.string.pass;
            switch (this) {
                case fail:
                    resId = R.string.fail;
                    break;
                case excellent:
                    resId = R.string.excellent;
                    break;
            }
            return context.getResources().getString(resId);
        }

        /**
         * Same fallback pattern as description: pass unless a case overrides it.
         */
        public int getColor(Context context) {
            int resId = R.color.assess_result_pass;
            switch (this) {
                case fail:
                    resId = R.color.assess_result_fail;
                    break;
                case excellent:
                    resId = R.color.assess_result_excellent;
                    break;
            }
            return context.getResources().getColor(resId);
        }
    }

    /**
     * Ordinals serve as indices into R.array.sex, so reordering these constants changes both
     * conversions below.
     */
    public enum Sex {
        unknown,
        male,
        female
    }

    /**
     * Indexes the array by ordinal, so it must list unknown, male and female in that order with at
     * least three entries; otherwise an index exception is thrown.
     */
    public static String sexToString(Context context, Sex sex) {
        String[] sexItems = context.getResources().getStringArray(R.array.sex);
        return sexItems[sex.ordinal()];
    }

    /**
     * Matches case-insensitively against the same array. When nothing matches, the loop leaves i
     * at the array length, which is reset to 0, so an unmatched or null value yields unknown. A
     * value equal to the second item, in any case, stops the loop at i = 1 and returns male. A
     * match beyond the third entry would index past Sex.values().
     */
    public static Sex sexFromString(Context context, String value) {
        String[] sexItems = context.getResources().getStringArray(R.array.sex);
        int i = 0;
        for (String item : sexItems) {
            if (item.equalsIgnoreCase(value)) {
                break;
            }
            i++;
        }
        if (i >= sexItems.length) {
            i = 0;
        }
        return Sex.values()[i];
    }

    public enum SSOPlatform {

        wechat,
        qq,
        weibo;

        /**
         * wechat maps to "weixin", and qq and weibo keep their names. Every constant has a case,
         * so "unknown" is never returned.
         */
        public String toString() {
            String value = "unknown";
            switch (this) {
                case wechat:
                    value = "weixin";
                    break;
                case qq:
                    value = "qq";
                    break;
                case weibo:
                    value = "weibo";
                    break;
            }
            return value;
        }
    }

    public enum ContentType {
        none,
        treat,
        article;

        public String toString() {
            // none renders as an empty string, and treat and article render as their names.
            return this == none ? "" : super.toString();
        }
    }

    public enum FavorType {
        treat,
        article
    }

    public enum ProgressType {
        all,
        assess,
        rehab;

        /**
         * Labels come from string resources, so they follow the Context's locale. All three
         * constants have a case, so "unknown" is not returned.
         */
        public String pageName(Context context) {
            String value = "unknown";
            switch (this) {
                case all:
                    value = context.getString(R.string.main_well_progress);
                    break;
                case assess:
                    value = context.getString(R.string.my_assess);
                    break;
                case rehab:
                    value = context.getString(R.string.my_rehab);
                    break;
                default:
                    break;
            }
            return value;
        }
    }

    public enum ProTreatAnswerType {
        none,
        exclusive
    }

    public enum ProTreatQuestionSpecialType {
        none,
        pain
    }

    public enum SmsCodeType {
        register,
        password,
        bind;

        /**
         * Starts from "reg" for register, and password and bind override it.
         */
        public String toString() {
            String value = "reg";
            if (this == password) {
                value = "pwd";
            } else if (this == bind) {
                value = "bind";
            }
            return value;
        }
    }
}
