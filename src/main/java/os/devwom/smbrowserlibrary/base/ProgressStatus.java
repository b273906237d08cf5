package os.devwom.smbrowserlibrary.base;

/**
 * Utilidad para notificar progreso
 *
 */
public interface ProgressStatus {

    /**
     * Notify the amount of data copied.
     * 
     * @param dataWritten Amount of data written.
     */
    public void incDataCopied(long dataWritten);
    
    /**
     * Set the operation to notify and its size
     *
     * @param aim The operation to notify.
     * @param size The size of the operation to notify.
     */
	public void setProcessingFile(String aim, long size);
	
    /**
     * Set the operation to notify
     * 
     * @param aim The operation to notify.
     */
	public void setProcessingFile(String aim);

}
