/*
 * Groups string keys, integer codes and default values into nested constant holders, alongside
 * three mutable static fields that act as shared global state any class can overwrite.
 */
package com.elritix.facedetection;

public class Constants {

    /**
     * language and isKorean have no initializer, so they read as null and false until some code
     * assigns them.
     */
    public static String language ;
    public static boolean isKorean  ;
    /**
     * Not final, so it is a runtime flag; INTENT_KEY.SAVE_ORIGIN_IMAGE is the separate string key
     * under which a value can be passed.
     */
    public static boolean SAVE_ORIGIN_IMAGE = false;

    public final static int MESH_WIDTH_COUNT = 50;

    public enum EditorMode {
        Brush,
        Eraser,
        Bright
    }

    /**
     * The holder classes only contain compile-time constants, so members are read as Constants.X.Y
     * without creating instances.
     */
    public class BUTTON_CALLBACK {
        public final static int AUTO = 1;
        public final static int SINGLE = 2;
    }

    public class SHARED_KEY {
        public final static String Shared_key = "face_detection";
        public final static String INTRO_POPUP = "intro_popup";
        public final static String EDIT_GUIDE = "edit_guide";
    }

    public class PROCESS_VALUE {
        /**
         * ERROR is -1, below the default index and face index of 0.
         */
        public final static int ERROR = -1;
        public final static int DEFAULT_INDEX = 0;
        public final static int DEFAULT_FACE_INDEX = 0;
        public final static boolean DEFAULT_ORIGIN = true;
    }

    public class PROCESS_TYPE {
        public final static String TYPE = "activity_call_process_type";
        public final static String ALBUM = "activity_call_album";
        public final static String CAMERA = "activity_call_camera";
    }

    public class INTENT_KEY {
        public final static String LOCAL_PATH = "img_local_file_path";
        public final static String IMG_INDEX = "selected_img_index";
        public final static String FACE_INDEX = "selected_face_index";
        public final static String SAVE_ORIGIN_IMAGE = "save_origin_face_image";
        public final static String LANGUAGE = "locale";
    }

}
