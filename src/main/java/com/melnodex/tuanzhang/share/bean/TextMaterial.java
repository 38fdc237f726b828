package com.melnodex.tuanzhang.share.bean;

/**
 * One share text and where it came from (source 0 is the text built by the app).
 */
public class TextMaterial {

    public TextMaterial() {
    }

    public TextMaterial(String text, int source) {
        this.text = text;
        this.source = source;
    }

    private String text;

    private int source;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }
}
