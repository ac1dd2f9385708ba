/**
 * Probabilities of the LZMA length decoder: two choice bits, a low and a mid tree per position
 * state, and one high tree.
 */
final class LenDecoder {
    short[] choice = new short[2];
    /**
     * Up to 16 position states, each with a low and mid tree.
     */
    BitTreeModel[] lowCoders = new BitTreeModel[16];
    BitTreeModel[] midCoders = new BitTreeModel[16];
    BitTreeModel highCoder = new BitTreeModel(8);
    int numPosStates = 0;
}
