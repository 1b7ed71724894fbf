package net.dalsalix.mc.model;

/**
 * Body of a key request for a lock. With replacement info, the given crypt artifacts are to be
 * renewed or replaced.
 */
public class KeyRequest {

    private final String lockId;
    private final Long rclSerialNo;
    private final ReplacementInfo replacementInfo;

    public KeyRequest(String lockId, Long rclSerialNo, ReplacementInfo replacementInfo)
    {
        this.lockId = lockId;
        this.rclSerialNo = rclSerialNo;
        this.replacementInfo = replacementInfo;
    }

    public static class ReplacementInfo {

        private final String oldCryptArtifactsId;

        public ReplacementInfo(String oldCryptArtifactsId)
        {
            this.oldCryptArtifactsId = oldCryptArtifactsId;
        }
    }
}
