/*
 * Gson target for the completion response JSON; req reads only choices[0].text. SerializedName
 * maps snake_case keys such as finish_reason onto the camel-case fields.
 */
package com.melnelix.chatgptd.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ResEntity {

    @SerializedName("id")
    @Expose
    public String id;
    @SerializedName("object")
    @Expose
    public String object;
    @SerializedName("created")
    @Expose
    public Integer created;
    @SerializedName("model")
    @Expose
    public String model;
    /**
     * Stays null if the response has no choices key.
     */
    @SerializedName("choices")
    @Expose
    public List<Choice> choices = null;
    @SerializedName("usage")
    @Expose
    public Usage usage;

    /**
     * One generated completion, in the order given by its index.
     */
    public class Choice {

        @SerializedName("text")
        @Expose
        public String text;
        @SerializedName("index")
        @Expose
        public Integer index;
        @SerializedName("logprobs")
        @Expose
        public Object logprobs;
        @SerializedName("finish_reason")
        @Expose
        public String finishReason;

    }


    /**
     * Token counts reported by the API; nothing in the controller reads them.
     */
    public class Usage {

        @SerializedName("prompt_tokens")
        @Expose
        public Integer promptTokens;
        @SerializedName("completion_tokens")
        @Expose
        public Integer completionTokens;
        @SerializedName("total_tokens")
        @Expose
        public Integer totalTokens;

    }

}
