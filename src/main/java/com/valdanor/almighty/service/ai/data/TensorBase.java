/*
 * Holds the data, shape and numeric type that the concrete tensor classes share, leaving only
 * getBuffer for each of them to define.
 */
package com.valdanor.almighty.service.ai.data;

/**
 * 张量数据基类
 * @param <T> 底层原始数据类型
 */
public abstract class TensorBase<T> implements TensorInput
{
    /**
     * This one array is returned for every tensor that has no shape, so a caller that changes it
     * changes it for all of them.
     */
    private static final int[] emptyShape = new int[]{ 0 };

    protected T data;
    protected int[] shape;
    protected int type;

    public TensorBase() { }
    public TensorBase(T data, int[] shape, int type) {
        this.data = data;
        this.shape = shape;
        this.type = type;
    }

    public T getData() {
        return data;
    }

    @Override
    public int[] getShape() {
        return shape == null ? emptyShape : shape;
    }

    @Override
    public int getType()
    {
        return this.type;
    }
}
