/**
 * 二进制树模型 - Binary tree model.
 * 节点数 = 2^numBits
 */
final class BitTreeModel {

    /** 概率值数组 (2^numBits 个元素) */
    public short[] probs;

    /** 树的深度 (决定节点数) */
    public int numBits;

    /** 构造函数 - 创建树模型并初始化概率数组 */
    public BitTreeModel(int depth) {
        // depth sets the array size: 1 << depth, so depth 3 gives 8 probabilities.
        this.numBits = depth;
        this.probs = new short[1 << depth];
    }
}
