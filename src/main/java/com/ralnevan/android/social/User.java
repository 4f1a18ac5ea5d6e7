package com.ralnevan.android.social;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The User.
 */
public class User {

    /**
     * The field.
     */
    public static enum Field {
        /**
         * Initializes an enum identifying this field as the user's ID, which is a string.
         */
        ID("id"),
        /**
         * Initializes an enum identifying this field as the user's Display Name, which is a string.
         */
        DISPLAY_NAME("displayName"),
        /**
         * Initializes an enum identifying this field as the user's Nickname, which is a string.
         */
        NICKNAME("nickname"),
        /**
         * Initializes an enum identifying this field as the user's AboutMe, which is a string.
         */
        ABOUT_ME("aboutMe"),
        /**
         * Initializes an enum identifying this field as the user's Age, which is an integer.
         */
        AGE("age"),
        /**
         * Initializes an enum identifying this field as the user's Birthday, which is a string.
         */
        BIRTHDAY("birthday"),
        /**
         * Initializes an enum identifying this field as the user's Gender, which is a string.
         */
        GENDER("gender"),
        /**
         * Initializes an enum identifying this field as one that checks if the user has the game, which is a boolean.
         */
        HAS_APP("hasApp"),
        /**
         * Initializes an enum identifying this field as the user's Thumbnail URL, which is a string.
         */
        THUMBNAIL_URL("thumbnailUrl"),
        /**
         * Initializes an enum identifying this field as the user's Job Type, which is a string.
         */
        JOB_TYPE("jobType"),
        /**
         * Initializes an enum identifying this field as the user's Blood Type, which is a string.
         */
        BLOOD_TYPE("bloodType"),

        /**
         * Initializes an enum identifying this field as one that checks if the user is age restricted, which is a
         * boolean.
         */
        AGE_RESTRICTED("ageRestricted"),
        /**
         * Initializes an enum identifying this field as one that tracks if the user is verified, which is a boolean.
         */
        IS_VERIFIED("isVerified");

        /**
         * The key.
         */
        private String key;

        /**
         * Constructor that takes in a string.
         * 
         * @param key
         *            The desired string.
         */
        private Field(String key) {
            // Each key is the JSON property name. toJsonForUnity reads these keys, while
            // setFromJson and toJson spell the same names out as literals, so a changed key must
            // be changed in all three places.
            this.key = key;
        }

        /**
         * Gets the key of the enum.
         * 
         * @return The string representation of the enum.
         */
        public final String getKey() {
            return key;
        }
    }

    /**
     * The ID.
     */
    private String id = "";

    /**
     * The display name.
     */
    private String displayName = "";

    /**
     * The nickname.
     */
    private String nickname = "";

    /**
     * The about me.
     */
    private String aboutMe = "";

    /**
     * The age.
     */
    private int age = 0;

    /**
     * The birthday.
     */
    private String birthday = "";

    /**
     * The gender.
     */
    private String gender = "";

    /**
     * The hasapp.
     */
    private boolean hasApp = false;

    /**
     * The thumbnail url.
     */
    private String thumbnailUrl = "";

    /**
     * The job type.
     */
    private String jobType = "";

    /**
     * The blood type.
     */
    private String bloodType = "";

    /**
     * The age restricted.
     */
    private boolean ageRestricted = false;

    /**
     * The is verified.
     */
    private boolean isVerified = false;

    /**
     * Converts a list of User.Fields into a JSONArray of strings.
     * 
     * @param fields
     *            The input User.Field array.
     * @return The output JSONArray of strings.
     */
    public static JSONArray fieldsToJsonArray(Field[] fields) {
        JSONArray jArr = new JSONArray();

        // A null array means the default set. For example, null gives
        // ["id","displayName","hasApp","thumbnailUrl"], but an empty array gives [].
        if (fields == null) {
            fields = new Field[] { Field.ID, Field.DISPLAY_NAME, Field.HAS_APP, Field.THUMBNAIL_URL };
        }

        // Order and duplicates are kept as given. Entries must be non-null, because getKey is
        // called on each one.
        for (Field f : fields) {
            jArr.put(f.getKey());
        }

        return jArr;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAboutMe() {
        return aboutMe;
    }

    public void setAboutMe(String aboutMe) {
        this.aboutMe = aboutMe;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public boolean isHasApp() {
        return hasApp;
    }

    public void setHasApp(boolean hasApp) {
        this.hasApp = hasApp;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getJobType() {
        return jobType;
    }

    public void setJobType(String jobType) {
        this.jobType = jobType;
    }

    public String getBloodType() {
        return bloodType;
    }

    public void setBloodType(String bloodType) {
        this.bloodType = bloodType;
    }

    public boolean isAgeRestricted() {
        return ageRestricted;
    }

    public void setAgeRestricted(boolean ageRestricted) {
        this.ageRestricted = ageRestricted;
    }

    public boolean isVerified() {
        return isVerified;
    }

    public void setIsVerified(boolean isVerified) {
        this.isVerified = isVerified;
    }

    /**
     * Creates a User object from a JSONObject.
     * 
     * @param o
     *            The JSON representation of a User object.
     * @return The User object.
     */
    public static User createFromJson(JSONObject o) {
        // o must be non-null. The result has every field set, using defaults for the keys that are
        // absent.
        User u = new User();
        u.setFromJson(o);
        return u;
    }

    /**
     * Parses a JSONObject into this User object.
     * 
     * @param obj
     *            The JSON representation of a User object.
     */
    public void setFromJson(JSONObject obj) {
        // Every field is overwritten, even when its key is absent. optString gives "", optInt 0
        // and optBoolean false, which match a new User's defaults. Values are coerced, so
        // "age":"25" reads as 25 and "hasApp":"true" reads as true.
        setId(obj.optString("id"));
        setDisplayName(obj.optString("displayName"));
        setNickname(obj.optString("nickname"));
        setAboutMe(obj.optString("aboutMe"));
        setAge(obj.optInt("age"));
        setBirthday(obj.optString("birthday"));
        setGender(obj.optString("gender"));
        setHasApp(obj.optBoolean("hasApp"));
        setThumbnailUrl(obj.optString("thumbnailUrl"));
        setJobType(obj.optString("jobType"));
        setBloodType(obj.optString("bloodType"));
        setAgeRestricted(obj.optBoolean("ageRestricted"));
        setIsVerified(obj.optBoolean("isVerified"));
    }

    /**
     * Returns a JSONObject representation of a User object.
     * 
     * @return The JSON representation of a User object.
     */
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();

        try {
            // Literal keys must stay equal to the Field keys so that setFromJson can read this
            // output back. A field set to null is left out, because put with a null value removes
            // the key, and it reads back as "".
            obj.put("id", getId());
            obj.put("displayName", getDisplayName());
            obj.put("nickname", getNickname());
            obj.put("aboutMe", getAboutMe());
            obj.put("age", getAge());
            obj.put("birthday", getBirthday());
            obj.put("gender", getGender());
            obj.put("hasApp", isHasApp());
            obj.put("thumbnailUrl", getThumbnailUrl());
            obj.put("jobType", getJobType());
            obj.put("bloodType", getBloodType());
            obj.put("ageRestricted", isAgeRestricted());
            obj.put("isVerified", isVerified());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return obj;
    }

    /**
     * Returns a JSONObject representation of a User object for Unity.
     * 
     * @return The JSON representation of a User object.
     */

    public JSONObject toJsonForUnity() {
        // Builds the same keys and values as toJson, but from Field keys. Renaming a Field key
        // changes this output only.
        JSONObject obj = new JSONObject();
        try {
            obj.put(Field.ID.getKey(), getId());
            obj.put(Field.DISPLAY_NAME.getKey(), getDisplayName());
            obj.put(Field.NICKNAME.getKey(), getNickname());
            obj.put(Field.ABOUT_ME.getKey(), getAboutMe());
            obj.put(Field.AGE.getKey(), getAge());
            obj.put(Field.BIRTHDAY.getKey(), getBirthday());
            obj.put(Field.GENDER.getKey(), getGender());
            obj.put(Field.HAS_APP.getKey(), isHasApp());
            obj.put(Field.THUMBNAIL_URL.getKey(), getThumbnailUrl());
            obj.put(Field.JOB_TYPE.getKey(), getJobType());
            obj.put(Field.BLOOD_TYPE.getKey(), getBloodType());
            obj.put(Field.AGE_RESTRICTED.getKey(), isAgeRestricted());
            obj.put(Field.IS_VERIFIED.getKey(), isVerified());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }
}
