package com.bradezo.emoji.construct;

import android.app.Application;

import java.util.ArrayList;

/**
 * Holds the kinds of canvas items, the kind being worked on, and the drawable ids of each part
 * category, filled before any screen starts.
 */
public class AnalyticsMainApp extends Application {

    public enum ItemType {
        body, eyes, hair, lips, boroda, hat, hand, other, msg, text
    }

    /**
     * The kind the editor is adding or has selected; the parts picker shows this category.
     */
    public static ItemType currentType;

    public static final ArrayList<Integer> bodyImages = new ArrayList<>();
    public static final ArrayList<Integer> eyeImages = new ArrayList<>();
    public static final ArrayList<Integer> hairImages = new ArrayList<>();
    public static final ArrayList<Integer> lipImages = new ArrayList<>();
    public static final ArrayList<Integer> beardImages = new ArrayList<>();
    public static final ArrayList<Integer> hatImages = new ArrayList<>();
    public static final ArrayList<Integer> handImages = new ArrayList<>();
    public static final ArrayList<Integer> otherImages = new ArrayList<>();
    public static final ArrayList<Integer> msgImages = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        fillImages(bodyImages, "body");
        fillImages(eyeImages, "eyes");
        fillImages(hairImages, "hair");
        fillImages(lipImages, "lips");
        fillImages(beardImages, "beard");
        fillImages(hatImages, "hat");
        fillImages(handImages, "hand");
        fillImages(otherImages, "other");
        fillImages(msgImages, "msg");
    }

    /**
     * Collects the drawables named prefix1, prefix2, ... up to the first missing number.
     */
    private void fillImages(ArrayList<Integer> images, String prefix) {
        images.clear();
        int id;
        while ((id = getResources().getIdentifier(prefix + (images.size() + 1), "drawable", getPackageName())) != 0) {
            images.add(id);
        }
    }
}
