/*
 * Maps an input in 0..1 to an output by linear interpolation between evenly spaced sample values,
 * and clamps inputs at or past either end to 0 or 1.
 */
package unnamed;

import android.view.animation.Interpolator;

/**
 * 自定义插值器，重写getInterpolation，令一些复杂的插值曲线成为可能
 */
public abstract class LookupInterpolator implements Interpolator {
    public final float[] values;
    public final float step;

    /**
     * 传入一个浮点数组，作为插值查找的依据
     *
     * @param values 浮点数组
     */
    public LookupInterpolator(float[] values) {
        this.values = values;
        // values needs at least two entries; with 5 values the step is 0.25.
        this.step = 1.0f / (values.length - 1);
    }

    @Override
    public float getInterpolation(float input) {
        if (input >= 1.0f) {
            return 1.0f;
        }
        if (input <= 0f) {
            return 0f;
        }

        // Capping at length-2 keeps position+1 in range; for example, 5 values and input 0.6 give
        // position 2, quantized 0.5 and weight 0.4.
        int position = Math.min((int) ((values.length - 1) * input), values.length - 2);

        float quantized = position * step;
        float diff = input - quantized;
        float weight = diff / step;

//      这是普通的线性插值的使用，如果重写了本方法，下面这句线性插值代码可以换成其他插值曲线
        return values[position] + weight * (values[position + 1] - values[position]);
    }
}
