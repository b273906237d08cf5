/*
 * Immutable event holding a LUN index and its new and previous image, null meaning none.
 */
package os.devwom.usbsharer.utils;

class NewImage {
	final int nLun;
	final String image;
	final String prevImage;
	NewImage(int nLun,String image,String prevImage){
		this.nLun=nLun;
		this.image=image;
		this.prevImage=prevImage;
	}

}
