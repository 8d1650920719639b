/*
 * A runtime-retained annotation for fields or methods that carries the column settings
 * AnnationHelper turns into create-table text.
 */
package com.dalnovo.db.tools;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Description: 建表使用注解类
 */

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
@Documented
public @interface LyDBParams {
    boolean isNotNull() default false; //是否为空，默认可以为空
    boolean  isPrimaryKey() default  false;  //是否为主键 默认不是主键
    // Has an effect only together with isPrimaryKey.
    boolean   isAutoincrement()   default  false;  //是否自增
   String name()  default ""; //建表名称
}
