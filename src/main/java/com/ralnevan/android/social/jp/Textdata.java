package com.ralnevan.android.social.jp;

import android.widget.Toast;

import com.ralnevan.android.CurrentActivityHolder;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Social Textdata API
 *
 */
public final class Textdata {

    private static final Object TAG = "Social.JP.Textdata";

    /**
     * Textdata Entry with entryId as the identifier
     *
     */
    public static final class TextdataEntry {

        /**
         * Every field defaults to an empty string or 0. An entry built without JSON therefore has
         * a non-null value for each field until a setter stores null.
         */
        String entryId = "";
        String groupName = "";
        String parentId = "";
        String writerId = "";
        String ownerId = "";
        String data = "";
        int status = 0;
        String publish = "";
        String updated = "";

        /**
         * gets Entry ID
         *
         * @return entry id
         */
        public String getEntryId() {
            return entryId;
        }

        /**
         * Set the entryId
         *
         * @param entryId entry ID
         */
        public void setEntryId(String entryId) {
            this.entryId = entryId;
        }

        /**
         * gets Group Name
         *
         * @return Group Name.
         */
        public String getGroupName() {
            return groupName;
        }

        /**
         * sets Group Name
         *
         * @param groupName Group Name.
         */
        public void setGroupName(String groupName) {
            this.groupName = groupName;
        }

        /**
         * gets Parent ID
         *
         * @return Parent ID
         */
        public String getParentId() {
            return parentId;
        }

        /**
         * sets Parent ID
         *
         * @param parentId Parent ID.
         */
        public void setParentId(String parentId) {
            this.parentId = parentId;
        }

        /**
         * gets Writer ID
         *
         * @return WriterID.
         */
        public String getWriterId() {
            return writerId;
        }

        /**
         * sets Writer ID
         *
         * @param writerId Writer ID.
         */
        public void setWriterId(String writerId) {
            this.writerId = writerId;
        }

        /**
         * gets Owner ID
         *
         * @return OwnerID.
         */
        public String getOwnerId() {
            return ownerId;
        }

        /**
         * sets Owner ID
         *
         * @param ownerId Owner ID.
         */
        public void setOwnerId(String ownerId) {
            this.ownerId = ownerId;
        }

        /**
         * gets Data
         *
         * @return Data.
         */
        public String getData() {
            return data;
        }

        /**
         * sets Data
         *
         * @param data Data.
         */
        public void setData(String data) {
            this.data = data;
        }

        /**
         * gets Status
         *
         * @return Status.
         */
        public int getStatus() {
            return status;
        }

        /**
         * sets Status
         *
         * @param status Status.
         */
        public void setStatus(int status) {
            this.status = status;
        }

        /**
         * gets publish date
         *
         * @return publish.
         */
        public String getPublish() {
            return publish;
        }

        /**
         * sets publish date
         *
         * @param publish publish date.
         */
        public void setPublish(String publish) {
            this.publish = publish;
        }

        /**
         * gets update date
         *
         * @return updated date
         */
        public String getUpdated() {
            return updated;
        }

        /**
         * sets update date
         *
         * @param updated updated date.
         */
        public void setUpdated(String updated) {
            this.updated = updated;
        }

        /**
         *  Gets textdata entry from json object
         *
         * @param json json object
         * @return an instance of TextdataEntry
         */
        public static TextdataEntry createFromJson(JSONObject json) {
            // json must not be null. Missing keys do not throw; they yield the fallback values
            // described in setFromJson.
            TextdataEntry textdataEntry = new TextdataEntry();
            textdataEntry.setFromJson(json);
            return textdataEntry;
        }

        /**
         * Sets all properties from the parsed JSON
         *
         * @param json input JSONObject
         */
        public void setFromJson(JSONObject json) {
            // Every field is overwritten. A key absent from json resets an earlier value to "" or
            // 0 rather than keeping it. The entry id is read from "id", not "entryId", matching
            // the key toJsonObject writes.
            entryId = json.optString("id");
            groupName = json.optString("groupName");
            parentId = json.optString("parentId");
            writerId = json.optString("writerId");
            ownerId = json.optString("ownerId");
            data = json.optString("data");
            // A missing or non-numeric status becomes 0, the same as the field default.
            status = json.optInt("status");
            publish = json.optString("publish");
            updated = json.optString("updated");
        }

        /**
         * Converts to JSON Object
         *
         * @return JSONObject created from all properties
         */
        public JSONObject toJsonObject() {
            // Keys here must stay identical to those read in setFromJson, so that
            // createFromJson(entry.toJsonObject()) restores the same values.
            JSONObject json = new JSONObject();

            // Only string and int values are put, so put is not expected to throw here. If it
            // does, the keys already added stay, and the partly filled object is still returned.
            try {
                json.put("id", getEntryId());
                json.put("groupName", getGroupName());
                json.put("parentId", getParentId());
                json.put("writerId", getWriterId());
                json.put("ownerId", getOwnerId());
                json.put("data", getData());
                json.put("status", getStatus());
                json.put("publish", getPublish());
                json.put("updated", getUpdated());

            } catch (JSONException je) {
                je.printStackTrace();
            }

            return json;
        }

    }

    /**
     * Callback interface for getEntries
     */
    public interface OnGetEntriesComplete {
        /**
         * Called when the Get Entries call succeeds.
         *
         * @param textdataEntries ArrayList of TextdataEntry.
         */
        void onSuccess(ArrayList<TextdataEntry> textdataEntries);

        /**
         * Called when getting textdataEntries fails.
         *
         * @param error the error.
         */
        void onError(com.ralnevan.android.Error error);
    }

    /**
     * Callback interface for create entries
     */
    public interface OnCreateEntryComplete {
        /**
         * Called when the Create Entry call succeeds.
         *
         * @param entry TextdataEntry
         */
        void onSuccess(TextdataEntry entry);

        /**
         * Called when creating textdataEntry fails.
         *
         * @param error the error.
         */
        void onError(com.ralnevan.android.Error error);
    }

    /**
     * Callback interface for update and delete Entry
     */
    public interface OnUpdateEntryComplete {
        /**
         * Called when the Update or Delete Entry call succeeds.
         *
         */
        void onSuccess();

        /**
         * Called when modifying textdataEntry fails.
         *
         * @param error the error.
         */
        void onError(com.ralnevan.android.Error error);
    }

    /**
     * Get Entries for Textdata API. Not supported on this version; only shows a toast.
     *
     * @param groupName Group name.
     * @param entriesIds List of the IdEntries returned.
     * @param complete Callback listening for the response.
     */
    public static void getEntries(final String groupName, final ArrayList<String> entriesIds,
            final OnGetEntriesComplete complete) {
        // Neither onSuccess nor onError is ever called, and groupName and entriesIds are ignored.
        // Code that waits on the callback will not proceed.
        Toast.makeText(CurrentActivityHolder.getInstance().getActivity(), "Not supported on this version", Toast.LENGTH_SHORT).show();
    }

    /**
     * Create Entries for Textdata API. Not supported on this version; only shows a toast.
     *
     * @param groupName GroupName for text data entry.
     * @param entry Textdata entry.
     * @param complete Callback listening for the response.
     */
    public static void createEntry(final String groupName, final TextdataEntry entry,
            final OnCreateEntryComplete complete) {
        // No entry is created, and complete receives neither onSuccess nor onError.
        Toast.makeText(CurrentActivityHolder.getInstance().getActivity(), "Not supported on this version", Toast.LENGTH_SHORT).show();
    }

    /**
     * Update Entries for Textdata API. Not supported on this version; only shows a toast.
     *
     * @param groupName Group name.
     * @param entryId Entry id.
     * @param entry Textdata entry.
     * @param complete Callback listening for the response.
     */
    public static void updateEntry(final String groupName, final String entryId, final TextdataEntry entry,
            final OnUpdateEntryComplete complete) {
        // Nothing is updated, and complete is never called back.
        Toast.makeText(CurrentActivityHolder.getInstance().getActivity(), "Not supported on this version", Toast.LENGTH_SHORT).show();
    }

    /**
     * Deletes Entries for Textdata API. Not supported on this version; only shows a toast.
     *
     * @param groupName Group name.
     * @param entryId Entry id.
     * @param complete Callback listening for the response.
     */
    public static void deleteEntry(final String groupName, final String entryId, final OnUpdateEntryComplete complete) {
        // Nothing is deleted, and complete is never called back.
        Toast.makeText(CurrentActivityHolder.getInstance().getActivity(), "Not supported on this version", Toast.LENGTH_SHORT).show();
    }

}
