/**
 * 概率表 - Probability table.
 * 768个概率值
 */
final class LiteralProbs {

    /** 概率值数组 */
    public short[] probs = new short[768];
}
