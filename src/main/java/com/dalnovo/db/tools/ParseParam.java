package com.dalnovo.db.tools;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * One field carrying @LyDBParams: its annotation and its type.
 */
public class ParseParam {
    private LyDBParams meta;
    private Class type;

    private ParseParam(LyDBParams meta, Class type) {
        this.meta = meta;
        this.type = type;
    }

    /**
     * The annotated fields of the class, then those of its superclasses, each in declaration order.
     */
    public static List<ParseParam> init(Class clazz) {
        List<ParseParam> list = new ArrayList<>();
        for (Class c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                LyDBParams meta = field.getAnnotation(LyDBParams.class);
                if (meta != null) {
                    list.add(new ParseParam(meta, field.getType()));
                }
            }
        }
        return list;
    }

    public LyDBParams getMeta() {
        return meta;
    }

    public Class getType() {
        return type;
    }
}
