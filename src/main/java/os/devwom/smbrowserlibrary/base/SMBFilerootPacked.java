package os.devwom.smbrowserlibrary.base;

public interface SMBFilerootPacked extends SMBFileroot {

	/**
	 * @return Ruta codificada de la raiz de archivos
	 */
	public String getRootEncodedPath();

	/**
	 * @return Archivo que agrupa estos archivoroot
	 */
	public SMBFileroot getRootFile();

	/**
	 * @return Maximo leido, en tanto por mil
	 */
	public int getMaxReadedPerThousand();

}
