/*
 * Lists the endpoints the app can call and maps each one to the key under which the bootstrap
 * reply stores its URL. NetworkService looks up key() in that map and then decides per constant
 * which query template and common parameters to append. Each constant here has a case in key(). A
 * new constant needs its own case here, and it may also need an entry in NetworkService's two
 * switches.
 */
package com.obroria.health.request;

/**
 * Declaration order is not used as data anywhere in these files; lookups go through key().
 */
public enum UrlType {
    urlAgreementUrl,
    urlPhysioDescriptionUrl,
    urlUploadHeadImage,
    urlUploadFile,
    urlComplain,
    urlGetSmsCode,
    urlPiwik,
    urlUserRegister,
    urlUserLogin,
    urlUserResetPassword,
    urlUserSaveToken,
    urlUserModifyBasicInfo,
    urlUserHome,
    urlUserAskExpert,
    urlUserSyncData,
    urlUserGetReply,
    urlUserGetWell,
    urlUserGetAssessDetail,
    urlUserGetProTreatDetail,
    urlUserGetAssess,
    urlUserGetProTreat,
    urlGetExpertList,
    urlGetFAQList,
    urlGetNewsList,
    urlGetAssessProjects,
    urlGetAssessProjectQuestions,
    urlUserAssessSubmit,
    urlGetTreatDiseaseList,
    urlGetTreatRehab,
    urlGetChroRehab,
    urlGetProTreatSpecialtyList,
    urlGetProTreatDiseaseList,
    urlGetProTreatQuestions,
    urlUserProTreatSubmit,
    urlUserProTreatRepeatRehab,
    urlUserOperation,
    urlUserAuthor,
    urlUserCheckRehab,
    urlUserFavorList,
    urlUserGetProTreatFeedbackList,
    urlUserSubmitProTreatFeedback,
    urlPreventIndex,
    urlTreatIndex,
    urlDiscoveryIndex,
    urlAd,
    urlGetAssessResultAdvice,
    urlUserBindPhone,

    /**
     * The semicolon ends the constant list, which is required because a method follows.
     */
    ;

    public String key() {
        // A constant without a case keeps "", which matches no URL, so GetFormatUrl would then
        // return null for it.
        String key = "";
        switch (this) {
            case urlAgreementUrl:
                key = "agreementUrl";
                break;
            case urlPhysioDescriptionUrl:
                key = "physioDescriptionUrl";
                break;
            case urlUploadHeadImage:
                key = "uploadHeadImageUrl";
                break;
            case urlUploadFile:
                key = "uploadFile";
                break;
            case urlComplain:
                key = "complain";
                break;
            case urlGetSmsCode:
                key = "getSmsCode";
                break;
            case urlPiwik:
                key = "piwik";
                break;
            case urlUserRegister:
                key = "userRegister";
                break;
            case urlUserLogin:
                key = "userLogin";
                break;
            case urlUserResetPassword:
                key = "userResetPassword";
                break;
            case urlUserSaveToken:
                key = "userSaveToken";
                break;
            case urlUserModifyBasicInfo:
                key = "userModifyBasicInfo";
                break;
            case urlUserHome:
                key = "userHome";
                break;
            case urlUserAskExpert:
                key = "userAskExpert";
                break;
            case urlUserSyncData:
                key = "userSyncData";
                break;
            case urlUserGetReply:
                key = "userGetReply";
                break;
            case urlUserGetWell:
                key = "userGetWell";
                break;
            case urlUserGetAssessDetail:
                // Keys do not always echo the constant names, so a key must match the server's
                // name exactly.
                key = "userGetWellAssInfo";
                break;
            case urlUserGetProTreatDetail:
                key = "getProTreatRehabilitation";
                break;
            case urlUserGetAssess:
                key = "userGetAssessWell";
                break;
            case urlUserGetProTreat:
                key = "userGetProWell";
                break;
            case urlGetExpertList:
                key = "getExpertList";
                break;
            case urlGetFAQList:
                key = "getFAQList";
                break;
            case urlGetNewsList:
                // The news list is stored by the server under getShareList.
                key = "getShareList";
                break;
            case urlGetAssessProjects:
                key = "getAssessProjects";
                break;
            case urlGetAssessProjectQuestions:
                key = "getAssessProjectQuestions";
                break;
            case urlUserAssessSubmit:
                key = "userAssessSubmit";
                break;
            case urlGetTreatDiseaseList:
                key = "getTreatDiseaseList";
                break;
            case urlGetTreatRehab:
                key = "getTreatRehab";
                break;
            case urlGetChroRehab:
                key = "getChroRehab";
                break;
            case urlGetProTreatSpecialtyList:
                key = "getProTreatSpecialtyList";
                break;
            case urlGetProTreatDiseaseList:
                key = "getProTreatDiseaseList";
                break;
            case urlGetProTreatQuestions:
                key = "getProTreatQuestions";
                break;
            case urlUserProTreatSubmit:
                key = "userProTreatSubmit";
                break;
            case urlUserProTreatRepeatRehab:
                key = "userProTreatRepeatRehab";
                break;
            case urlUserOperation:
                // The operation endpoint uses the short key userOp.
                key = "userOp";
                break;
            case urlUserAuthor:
                key = "userAuthor";
                break;
            case urlUserCheckRehab:
                // Marking advice done resolves through the key checkedDate.
                key = "checkedDate";
                break;
            case urlUserFavorList:
                key = "userGetCollectList";
                break;
            case urlUserGetProTreatFeedbackList:
                key = "feedbackList";
                break;
            case urlUserSubmitProTreatFeedback:
                key = "feedback";
                break;
            case urlPreventIndex:
                key = "preventionIndex";
                break;
            case urlTreatIndex:
                key = "treatIndex";
                break;
            case urlDiscoveryIndex:
                key = "discoveryIndex";
                break;
            case urlAd:
                key = "ad";
                break;
            case urlGetAssessResultAdvice:
                // Assessment result advice uses the key getChroDiseaseList.
                key = "getChroDiseaseList";
                break;
            case urlUserBindPhone:
                key = "userBindPhone";
                break;


        }
        // The key is returned as is, and NetworkService uses it directly as the map key.
        return key;
    }
}
