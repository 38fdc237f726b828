/*
 * Only add(T) enforces the bound. With maxSize 3 holding a, b, c, adding d removes a first. Other
 * insert methods skip this check.
 */
package com.valdanor.pdd_av_fundation.pddplayer.util;

import java.util.LinkedList;

/**
 * 限制List中元素个数最多为maxSize个，添加到列尾，超过最大值删列头
 */
public class BoundedLinkedList<T> extends LinkedList<T> {
    private int maxSize;

    public BoundedLinkedList(int maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    public boolean add(T object) {
        if(size()+1>maxSize){
            this.removeFirst();
        }
        return super.add(object);
    }
}
