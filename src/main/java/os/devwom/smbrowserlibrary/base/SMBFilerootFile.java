package os.devwom.smbrowserlibrary.base;

public interface SMBFilerootFile extends SMBFileroot {
	/**
	 * @return la ruta real, grabada en la clase desde su root (si hay enlaces simbolicos, los
	 *         resuelve)
	 */
	public String getResolvedRealpath();
}
