/*
 * Holds one raw IFD entry and formats it for reading, naming its tag and type by number.
 */
package calsalia.kreved.skrwt.skrwt.tiff

data class TiffTag(
		val tag_id: Short,
		val type: Short,
		val count: Int,
		val value: Int) {

	val cuteString: String
		get() = TiffTags.tagForId(this.tag_id)?.name + "(" + count + " * " +  TiffTypes.values().getOrNull(type.toInt()) + "): " + value
}
