package com.galdafen.trace.analyzer;

import java.util.HashMap;
import java.util.Map;

/**
 * Token types of trace elements. An element is named after its token: the token name in lower
 * case without "_MESSAGE", e.g. "scenario_start" for SCENARIO_START_MESSAGE. "user_info_map" is a
 * user info message too.
 */
final class MessageTypeMap implements TraceParserTokenTypes {

    private static final Map types = new HashMap();
    static {
        for (int type = SYSTEM_INFO_MESSAGE; type < TraceParser._tokenNames.length; type++) {
            types.put(TraceParser._tokenNames[type].toLowerCase().replaceFirst("_message$", ""), new Integer(type));
        }
        types.put("user_info_map", new Integer(USER_INFO_MESSAGE));
    }

    private MessageTypeMap() {
    }

    /** The token type of an element; UNKNOWN_MESSAGE (9) for a name that is not in the format. */
    static int getType(String elementName) {
        Integer type = (Integer) types.get(elementName);
        return type != null ? type.intValue() : UNKNOWN_MESSAGE;
    }
}
