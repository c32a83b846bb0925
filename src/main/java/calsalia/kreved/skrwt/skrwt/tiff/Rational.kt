/*
 * Holds an integer fraction and formats it as an aperture or an exposure time.
 */
package calsalia.kreved.skrwt.skrwt.tiff

data class Rational(val numerator: Int, val denominator: Int) {

  val asAperture: String
    get() = String.format("%.1f", numerator.toFloat() / denominator.toFloat())

  /**
   * Example: 2/500 becomes "1/250", while 10/1 stays "10/1".
   */
  val asExposure: String
    get() = if (numerator > denominator || numerator == 0) {
      "$numerator/$denominator"
    } else {
      "1/${denominator / numerator}"
    }

}
