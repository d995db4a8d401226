/*
 * Holds one current-weather reading and maps its numeric weather code onto a Wx category, from
 * which the display emoji and label are derived.
 */
package com.lordavex.drive.weather

data class WeatherNow(val tempF:Int, val code:Int, val windMph:Int, val humidity:Int) {
  /**
   * Codes not matched here fall back to CLOUDS, so code 100 reads as cloudy; code 61 lands in
   * 51..67 and reads as RAIN.
   */
  val wx: Wx get() = when {
    code==0 || code==1 -> Wx.CLEAR
    code==2 || code==3 -> Wx.CLOUDS
    code==45 || code==48 -> Wx.FOG
    code in 51..67 || code in 80..82 -> Wx.RAIN
    code in 71..77 || code==85 || code==86 -> Wx.SNOW
    code==96 || code==99 -> Wx.HAIL
    code==95 -> Wx.THUNDER
    else -> Wx.CLOUDS
  }
  val emoji: String get() = when(wx){ Wx.CLEAR->"☀️"; Wx.CLOUDS->"⛅"; Wx.FOG->"🌫️"; Wx.RAIN->"🌧️"; Wx.THUNDER->"⛈️"; Wx.SNOW->"❄️"; Wx.HAIL->"🌨️"; else->"🌡️" }
  val label: String get() = when(wx){ Wx.CLEAR->"Clear skies"; Wx.CLOUDS->"Cloudy"; Wx.FOG->"Fog"; Wx.RAIN->"Rain"; Wx.THUNDER->"Thunderstorm"; Wx.SNOW->"Snow"; Wx.HAIL->"Hail"; else->"—" }
}
