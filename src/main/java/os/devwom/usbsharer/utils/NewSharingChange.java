/*
 * Field-less marker type; one shared instance stands for a sharing change.
 */
package os.devwom.usbsharer.utils;

class NewSharingChange {
	NewSharingChange(){

	}
}
