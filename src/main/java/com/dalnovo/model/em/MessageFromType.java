package com.dalnovo.model.em;

/**
 * Kind of a chat row; the ordinal is the RecyclerView view type, the name is what the DB stores.
 */
public enum MessageFromType {
    MYSELF, SERVICE, FQA, FQA_REPLY, FQA_REPLY_NORESULT, REQUEST, NOTE
}
