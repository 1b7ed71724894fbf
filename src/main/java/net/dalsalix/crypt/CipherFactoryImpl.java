/*
 * Builds the JCA transformation as cipher/mode/padding from the enum constant names, so Aes, ECB
 * and None give "Aes/ECB/NoPadding". The cipher name alone becomes the key algorithm.
 */
package net.dalsalix.crypt;

public class CipherFactoryImpl implements CipherFactory {

    @Override
    public CipherAlgorithm create(
            CipherType cipherType,
            ChainingMode chainingMode,
            PaddingType paddingType) {
        String algStr = cipherType.name();
        String chainingModeStr = chainingMode.name();
        String paddingTypeStr;
        switch (paddingType) {
            case None:
                paddingTypeStr = "NoPadding";
                break;
            case Pkcs5:
                paddingTypeStr = "PKCS5Padding";
                break;
            // Only None and Pkcs5 map to a padding name; any other constant throws.
            default:
                throw new RuntimeException("Invalid padding.");
        }

        String algSpec = algStr + "/" + chainingModeStr + "/" + paddingTypeStr;

        return new CipherAlgorithmImpl(algStr, algSpec);
    }
}
