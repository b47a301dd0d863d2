/*
 * Carries a favorite log's page and label, which Gson writes under the JSON keys "page" and
 * "label".
 */
package li.yapp.sdk.model.puree;

import com.google.gson.annotations.SerializedName;

/**
     * お気に入りログ用本文クラス
     */
    public class YLFavoriteLog {
        /** ページ */
        @SerializedName(value = "page")
        private String page;
        /** お気に入りのラベル */
        @SerializedName(value = "label")
        private String label;

        public YLFavoriteLog(String page, String label) {
            this.page = page;
            this.label = label;
        }
    }
