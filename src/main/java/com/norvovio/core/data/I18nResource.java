/*
 * A mutable pair of a language code and a value of type T with plain getters and setters. Neither
 * field is checked for null.
 */
package com.norvovio.core.data;

public class I18nResource<T> {
    private String mLangCode;
    private T mData;

    public I18nResource(String langCode, T data) {
        mLangCode = langCode;
        mData = data;
    }

    public String getLangCode() {
        return mLangCode;
    }

    public void setLangCode(String langCode) {
        mLangCode = langCode;
    }

    public T getData() {
        return mData;
    }

    public void setData(T data) {
        mData = data;
    }
}
