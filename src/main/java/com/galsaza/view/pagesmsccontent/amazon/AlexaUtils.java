/*
 * Static helpers for the voice-assistant setup screens. getAlexaVariant maps global flags to a
 * variant number. getDeviceAnimResId picks a drawable id from the device's project name or model
 * prefix, with a flag-driven fallback. The success-image methods fill up to three ImageViews and
 * start their animations. getSupportedLanguages builds the locale list. Every resource is looked
 * up by name through WAApplication.instance, so that instance must exist before any method here
 * runs.
 */
package com.galsaza.view.pagesmsccontent.amazon;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.skin.SkinResourcesUtils;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.DeviceProperty;
import com.galsaza.model.alexa.AlexaLanItem;

import config.AppConfig;
import config.GlobalConstant;

import java.util.ArrayList;
import java.util.List;

public class AlexaUtils {

    /**
     * 获取Alexa配置的Variant
     *
     * @param deviceItem 设备
     */
    public static int getAlexaVariant(DeviceItem deviceItem) {
        // 2 is the result when none of the branches below match, for example when V is set but W
        // is not, or when no flag is set.
        int alexaVariant = 2;
        // U is tested first, so it wins over V: U with W gives 3, and U alone gives 4 whatever V
        // is. V and W without U gives 1, and W alone gives 0.
        if (GlobalConstant.U && GlobalConstant.W) {
            alexaVariant = 3;
        } else if (GlobalConstant.U) {
            alexaVariant = 4;
        } else if (GlobalConstant.V && GlobalConstant.W) {
            alexaVariant = 1;
        } else if (!GlobalConstant.V && GlobalConstant.W) {
            alexaVariant = 0;
        }
        return alexaVariant;
    }


    /**
     * 获取动画Resid
     */
    public static int getDeviceAnimResId(DeviceItem deviceItem) {
        int resId = 0;
        // A null device returns 0 at once, which also skips the fallback below.
        if (deviceItem == null) return resId;
        // Checks run top to bottom and the first match wins, so a device that meets two conditions
        // gets the earlier drawable. Project-name tests use deviceItem.f.E; model tests use the
        // prefix of deviceItem.l.
        if (DeviceProperty.PROJECT_NAME_FOR_BUSH.a(deviceItem.f.E)) {
            resId = getDrawableIdByName("alexa_bush_31326");
        } else if (DeviceProperty.PROJECT_NAME_FOR_TIBO.a(deviceItem.f.E)) {
            resId = getDrawableIdByName("alexa_kameleon_001");
        } else if (DeviceProperty.PROJECT_NAME_FOR_TIBO.b(deviceItem.f.E)) {
            resId = getDrawableIdByName("alexa_choros_001");
        } else if (deviceItem.l.startsWith("808XL")) {
            resId = getDrawableIdByName("alexa_anim_far_1");
        } else if (deviceItem.l.startsWith("Zolo_Halo")) {
            resId = getDrawableIdByName("alexa_far_02");
        } else if (deviceItem.l.startsWith("Wood_Rhythm")) {
            resId = getDrawableIdByName("alexa_anim_far_1");
        } else if (deviceItem.l.startsWith("SWF2001")) {
            resId = getDrawableIdByName("alexa_anim_far_swf2001");
        } else if (deviceItem.l.startsWith("SWF1004")) {
            resId = getDrawableIdByName("alexa_anim_far_swf1004");
        } else if (deviceItem.l.startsWith("SWF3001")) {
            resId = getDrawableIdByName("alexa_anim_far_swf3001");
        } else if (DeviceProperty.PROJECT_NAME_FOR_SYLVANIA.a(deviceItem.f.E)) {
            resId = getDrawableIdByName("amazon_alexa_001_sp5575");
        } else if (DeviceProperty.PROJECT_NAME_FOR_SYLVANIA.b(deviceItem.f.E)) {
            resId = getDrawableIdByName("amazon_alexa_001_sb3728");
        } else if (deviceItem.l.startsWith("CAW-12150")) {
            resId = getDrawableIdByName("amazon_alexa_387");
        } else if (deviceItem.l.startsWith("IKBFV378")) {
            resId = getDrawableIdByName("amazon_alexa_378");
        } else if (deviceItem.l.startsWith("QAS-400")) {
            resId = getDrawableIdByName("amazon_alexa_qas400");
        } else if (deviceItem.l.startsWith("ZX1708") || deviceItem.l.startsWith("ZX-1708")) {
            resId = getDrawableIdByName("amazon_alexa_qas800");
        } else if (deviceItem.l.startsWith("QAS-100")) {
            resId = getDrawableIdByName("amazon_alexa_qas100");
        } else if (deviceItem.l.startsWith("HCN_BWD03")) {
            resId = getDrawableIdByName("amazon_alexa_vs01");
        } else if (deviceItem.l.startsWith("PWF1002")) {
            resId = getDrawableIdByName("alexa_anim_pwf1002");
        } else if (deviceItem.l.startsWith("Majority_Darwin")) {
            resId = getDrawableIdByName("alexa_anim_wa704");
        } else if (deviceItem.l.startsWith("WA725D")) {
            resId = getDrawableIdByName("alexa_anim_wa725d");
        } else if (deviceItem.l.startsWith("MET8040")) {
            resId = getDrawableIdByName("alexa_gif_icwfv428b");
        } else if (deviceItem.l.startsWith("MD-3119")) {
            resId = getDrawableIdByName("alexa_gif_md3119");
        } else if (deviceItem.l.startsWith("DIDA")) {
            resId = getDrawableIdByName("alexa_gif_dida");
        } else if (deviceItem.l.startsWith("DiDa_PRO ")) {
            resId = getDrawableIdByName("alexa_gif_didapro");
        }

        // A zero here means either no branch matched or the named drawable does not exist in the
        // package. AppConfig.c is tested before skinPageColors; if neither is set the method
        // returns 0.
        if (resId == 0) {
            if (AppConfig.c) {
                resId = getDrawableIdByName("alexa_anim_far_2");
            } else if (AppConfig.skinPageColors) {
                resId = getDrawableIdByName("alexa_far_01");
            }
        }

        return resId;
    }

    private static int getDrawableIdByName(String name) {
        // Resources.getIdentifier returns 0 when no drawable has that name, so a missing resource
        // behaves like no match.
        return WAApplication.instance.getResources().getIdentifier(name, "drawable", WAApplication.instance.getPackageName());
    }

    /**
     * 获取成功logo
     */
    public static void showSuccessImages(DeviceItem deviceItem, ImageView imageView1, ImageView imageView2, ImageView imageView3) {
        Drawable drawable_sucess_01 = getSuccessIcon1(deviceItem);
        Drawable drawable_sucess_02 = getSuccessIcon2(deviceItem);
        Drawable drawable_sucess_03 = getSuccessIcon3(deviceItem);
        // All three drawables must resolve; otherwise the method returns before touching any view,
        // leaving their previous images in place.
        if (drawable_sucess_01 == null || drawable_sucess_02 == null || drawable_sucess_03 == null) {
            return;
        }

        Animation animation;
        Animation animation_hand;

        imageView1.setImageDrawable(drawable_sucess_01);
        imageView2.setImageDrawable(drawable_sucess_02);
        imageView3.setImageDrawable(drawable_sucess_03);
        int resId_hand = getFingerAnimResId(deviceItem);
        int resId = getAlphaAnimResId(deviceItem);
        // Both animations start only when both ids resolved to a positive value; otherwise the
        // images are shown without animation.
        if (resId > 0 && resId_hand > 0) {
            animation_hand = AnimationUtils.loadAnimation(WAApplication.instance.getApplicationContext(), resId_hand);
            animation = AnimationUtils.loadAnimation(WAApplication.instance.getApplicationContext(), resId);
            // The first image stays static. The second gets the finger animation and the third
            // gets the alpha animation.
            imageView2.startAnimation(animation_hand);
            imageView3.startAnimation(animation);
        }
    }

    /**
     * 只展示一张图
     */
    public static void showSingleSuccessImage(DeviceItem deviceItem, ImageView imageView1, ImageView imageView2, ImageView imageView3) {
        Drawable drawable_sucess_01 = getSuccessIcon1(deviceItem);
        // The other two views are hidden only when the first icon loaded, so a failed load leaves
        // all three views unchanged.
        if (drawable_sucess_01 != null) {
            imageView2.setVisibility(View.GONE);
            imageView3.setVisibility(View.GONE);
            imageView1.setImageDrawable(drawable_sucess_01);
        }
    }

    /**
     * Icon1
     */
    public static Drawable getSuccessIcon1(DeviceItem deviceItem) {
        // A null device gives an empty resource name instead of the success drawable's name.
        // getSuccessIcon2 and getSuccessIcon3 follow the same rule.
        String resName = deviceItem != null ? "sourcemanage_alexa_success_01" : "";
        return SkinResourcesUtils.getDrawable(WAApplication.instance, 0, resName);
    }


    /**
     * Icon2
     */
    public static Drawable getSuccessIcon2(DeviceItem deviceItem) {
        String resName = deviceItem != null ? "sourcemanage_alexa_success_02" : "";
        return SkinResourcesUtils.getDrawable(WAApplication.instance, 0, resName);
    }

    /**
     * Icon3
     */
    public static Drawable getSuccessIcon3(DeviceItem deviceItem) {
        String resName = deviceItem != null ? "sourcemanage_alexa_success_03" : "";
        return SkinResourcesUtils.getDrawable(WAApplication.instance, 0, resName);
    }

    /**
     * finger动画
     */
    public static int getFingerAnimResId(DeviceItem deviceItem) {
        String resName = deviceItem != null ? "anim_img_finger" : "";
        // Looks up an animation resource, not a drawable, so the id must be passed to
        // AnimationUtils.loadAnimation.
        return WAApplication.instance.getResources().getIdentifier(resName, "anim", WAApplication.instance.getPackageName());
    }

    /**
     * 透明icon动画
     */
    public static int getAlphaAnimResId(DeviceItem deviceItem) {
        String resName = deviceItem != null ? "anim_img_alpha" : "";
        return WAApplication.instance.getResources().getIdentifier(resName, "anim", WAApplication.instance.getPackageName());
    }

    /**
     * 配置支持的语言
     */
    public static List<AlexaLanItem> getSupportedLanguages() {
        List<AlexaLanItem> mDatas = new ArrayList<>();

        // The list is fixed here, so the comparisons below are false and the split branch always
        // runs.
        String sLanLocales = "en-US,en-GB,de-DE,en-CA";

        // Both fallback branches build the same three-locale default.
        if ("alexa_language_unconfiged".equals(sLanLocales) || "".equals(sLanLocales) || sLanLocales.isEmpty()) {
            mDatas.add(new AlexaLanItem("en-US"));
            mDatas.add(new AlexaLanItem("en-GB"));
            mDatas.add(new AlexaLanItem("de-DE"));
        } else {
            // The fixed list splits into four entries, giving items for en-US, en-GB, de-DE and
            // en-CA, in that order.
            String[] lanStrs = sLanLocales.split(",");
            if (lanStrs != null && lanStrs.length != 0) {
                for (int i = 0; i < lanStrs.length; i++) {
                    AlexaLanItem lanItem = createLanItem(lanStrs[i]);
                    if (lanItem != null) {
                        mDatas.add(lanItem);
                    }
                }
            } else {
                mDatas.add(new AlexaLanItem("en-US"));
                mDatas.add(new AlexaLanItem("en-GB"));
                mDatas.add(new AlexaLanItem("de-DE"));
            }
        }

        return mDatas;
    }

    private static AlexaLanItem createLanItem(String locale) {
        // Always builds a new item, so the null check in the loop never drops an entry.
        return new AlexaLanItem(locale);
    }
}
