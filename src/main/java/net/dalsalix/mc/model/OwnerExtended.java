/*
 * Adds account data to Owner: an account level, a list of feature sets, accounting counters, and a
 * client config holding payment modes. The two holder classes are inner, not static, so each
 * instance is tied to an enclosing OwnerExtended and is created as owner.new ClientConfig() and so
 * on. All added fields start null, and the inner counters and flag start at 0 and false until set.
 */
package net.dalsalix.mc.model;

import java.util.List;

/**
 * DTO extensions for {@link Owner}.
 */
public class OwnerExtended extends Owner {

    public enum AccountLevel {
        Basic,
        Smartbusiness
    }

    /**
     * None is an explicit value, distinct from a null or empty featureSets list.
     */
    public enum AccountFeatureSet {
        None,
        Basic,
        MultiAdmin,
        ExtendedLogs
    }

    /**
     * Plain int counters with no check tying a used count to its contingent, so a used value above
     * its contingent is stored as given.
     */
    public class AccountAccountingInfo {

        /**
         * The deprecated mobile key counters sit next to the smartphone user counters; nothing
         * here copies values between the two pairs.
         */
        @Deprecated
        private int nofMobileKeysContingent;

        @Deprecated
        public int getNofMobileKeysContingent() {
            return nofMobileKeysContingent;
        }

        @Deprecated
        public void setNofMobileKeysContingent(int nofMobileKeysContingent) {
            this.nofMobileKeysContingent = nofMobileKeysContingent;
        }

        @Deprecated
        private int nofMobileKeysUsed;

        @Deprecated
        public int getNofMobileKeysUsed() {
            return nofMobileKeysUsed;
        }

        @Deprecated
        public void setNofMobileKeysUsed(int nofMobileKeysUsed) {
            this.nofMobileKeysUsed = nofMobileKeysUsed;
        }

        private int nofSmartphoneUsersContingent;

        public int getNofSmartphoneUsersContingent() {
            return nofSmartphoneUsersContingent;
        }

        public void setNofSmartphoneUsersContingent(int nofSmartphoneUsersContingent) {
            this.nofSmartphoneUsersContingent = nofSmartphoneUsersContingent;
        }

        private int nofSmartphoneUsersUsed;

        public int getNofSmartphoneUsersUsed() {
            return nofSmartphoneUsersUsed;
        }

        public void setNofSmartphoneUsersUsed(int nofSmartphoneUsersUsed) {
            this.nofSmartphoneUsersUsed = nofSmartphoneUsersUsed;
        }

        private int nofContacts;

        public int getNofContacts() {
            return nofContacts;
        }

        public void setNofContacts(int nofContacts) {
            this.nofContacts = nofContacts;
        }

        private int nofLocks;

        public int getNofLocks() {
            return nofLocks;
        }

        public void setNofLocks(int nofLocks) {
            this.nofLocks = nofLocks;
        }

        private int nofCards;

        public int getNofCards() {
            return nofCards;
        }

        public void setNofCards(int nofCards) {
            this.nofCards = nofCards;
        }
    }

    /**
     * Modes for ClientConfig's two payment settings; a setting that is never set stays null rather
     * than taking any of these values.
     */
    public enum PaymentMode {
        Hide,
        Recurly,
        PlatformNative
    }

    public class ClientConfig {

        private PaymentMode smartBusinessPaymentMode;
        private PaymentMode mobileKeysPaymentMode;
        /**
         * Defaults to false when never set.
         */
        private boolean restrictMobileKeys;

        public PaymentMode getSmartBusinessPaymentMode() {
            return smartBusinessPaymentMode;
        }

        public void setSmartBusinessPaymentMode(PaymentMode smartBusinessPaymentMode) {
            this.smartBusinessPaymentMode = smartBusinessPaymentMode;
        }

        public PaymentMode getMobileKeysPaymentMode() {
            return mobileKeysPaymentMode;
        }

        public void setMobileKeysPaymentMode(PaymentMode mobileKeysPaymentMode) {
            this.mobileKeysPaymentMode = mobileKeysPaymentMode;
        }

        public boolean isRestrictMobileKeys() {
            return restrictMobileKeys;
        }

        public void setRestrictMobileKeys(boolean restrictMobileKeys) {
            this.restrictMobileKeys = restrictMobileKeys;
        }
    }

    /**
     * Null until set; nothing here derives it from featureSets.
     */
    private AccountLevel accountLevel;

    /**
     * Stored and returned as the same list object, and null until setFeatureSets is called;
     * duplicates and order are kept as given.
     */
    private List<AccountFeatureSet> featureSets;

    private AccountAccountingInfo accountingInfo;

    private ClientConfig clientConfig;


    public AccountLevel getAccountLevel()
    {
        return accountLevel;
    }

    public void setAccountLevel(AccountLevel accountLevel)
    {
        this.accountLevel = accountLevel;
    }

    public List<AccountFeatureSet> getFeatureSets() {
        return featureSets;
    }

    public void setFeatureSets(List<AccountFeatureSet> featureSets) {
        this.featureSets = featureSets;
    }

    public AccountAccountingInfo getAccountingInfo() {
        return accountingInfo;
    }

    public void setAccountingInfo(AccountAccountingInfo accountingInfo) {
        this.accountingInfo = accountingInfo;
    }

    public ClientConfig getClientConfig() {
        return clientConfig;
    }

    public void setClientConfig(ClientConfig clientConfig) {
        this.clientConfig = clientConfig;
    }

}
