/*
 * Splits the report into upper-case groups and walks them once, left to right: an optional METAR
 * or SPECI word and the station come first. Each later group is tried against the patterns in a
 * fixed order, and the first match writes its keys. After RMK or a trend word, only sea-level
 * pressure and the tenths temperature group are read. Weather groups are joined and stored at the
 * end.
 */
package com.BradaNex.Metar;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decodes a raw METAR into named fields. Every value is a plain decimal string (temperatures in
 * degrees C, winds in knots, heights in feet) or a code ("VRB", "BKN", "-TSRA BR"). Groups that are
 * not understood are skipped; the map is never null.
 */
public class MetarParser {

	private static final Pattern STATION = Pattern.compile("^[A-Z][A-Z0-9]{3}$");
	private static final Pattern TIME = Pattern.compile("^\\d{6}Z$");
	private static final Pattern WIND = Pattern.compile("^(\\d{3}|VRB)(\\d{2,3})(G(\\d{2,3}))?(KT|MPS|KMH)$");
	private static final Pattern VARWIND = Pattern.compile("^\\d{3}V\\d{3}$");
	private static final Pattern WHOLE = Pattern.compile("^\\d{1,2}$");
	private static final Pattern VIS_SM = Pattern.compile("^([PM])?(\\d{1,2})?(\\d/\\d{1,2})?SM$");
	private static final Pattern VIS_M = Pattern.compile("^\\d{4}(NDV)?$");
	private static final Pattern VIS_KM = Pattern.compile("^(\\d{1,3})KM$");
	private static final Pattern WEATHER = Pattern.compile("^(-|\\+|VC)?(MI|PR|BC|DR|BL|SH|TS|FZ)?((DZ|RA|SN|SG|IC|PL|GR|GS|UP|BR|FG|FU|VA|DU|SA|HZ|PY|PO|SQ|FC|SS|DS)*)$");
	private static final Pattern CLOUD = Pattern.compile("^(FEW|SCT|BKN|OVC|VV)(\\d{3}|///)(CB|TCU|///)?$");
	private static final Pattern TEMP = Pattern.compile("^(M?\\d{2})/(M?\\d{2})?$");
	private static final Pattern ALT_IN = Pattern.compile("^A(\\d{4})$");
	private static final Pattern ALT_HPA = Pattern.compile("^Q(\\d{4})$");
	private static final Pattern SLP = Pattern.compile("^SLP(\\d{3})$");
	private static final Pattern TEMP_TENTHS = Pattern.compile("^T([01])(\\d{3})(([01])(\\d{3}))?$");

	public LinkedHashMap<String, String> DecodeMetar(String metar) {
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		if (metar == null) {
			return map;
		}
		// The "=" that ends a report is removed before splitting, and splitting on runs of white
		// space keeps line breaks from making empty groups.
		String[] tokens = metar.trim().toUpperCase(Locale.US).replace("=", "").split("\\s+");
		int i = 0;
		if (i < tokens.length && (tokens[i].equals("METAR") || tokens[i].equals("SPECI"))) {
			i++;
		}
		if (i < tokens.length && STATION.matcher(tokens[i]).matches()) {
			map.put("Station", tokens[i]);
			i++;
		}
		int layer = 0;
		String weather = "";
		boolean remarks = false;
		// The branches below are tried in order and the first match wins, so moving one changes
		// how ambiguous groups are read.
		for (; i < tokens.length; i++) {
			String t = tokens[i];
			Matcher m;
			if (t.equals("RMK")) {
				remarks = true;
				continue;
			}
			if (remarks) {
				if ((m = SLP.matcher(t)).matches()) {
					int slp = Integer.parseInt(m.group(1));
					// Three digits of tenths of a hectopascal with the leading 9 or 10 dropped:
					// 132 becomes 1013.2, 987 becomes 998.7.
					map.put("Sea_Level_Pressure", String.format(Locale.US, "%.1f", (slp < 500 ? 1000 : 900) + slp / 10.0));
				} else if ((m = TEMP_TENTHS.matcher(t)).matches()) {
					// The tenths group replaces the whole-degree values found earlier: T01830094
					// gives 18.3 and 9.4, and T10121025 gives -1.2 and -2.5.
					map.put("Temperature", tenths(m.group(1), m.group(2)));
					if (m.group(3) != null) {
						map.put("DewPoint", tenths(m.group(4), m.group(5)));
					}
				}
				continue;
			}
			if (t.equals("NOSIG") || t.equals("TEMPO") || t.equals("BECMG")) {
				// a trend forecast follows: only remarks are read after it
				remarks = true;
				continue;
			}
			if (TIME.matcher(t).matches() || t.equals("AUTO") || t.equals("COR")) {
				continue;
			}
			if ((m = WIND.matcher(t)).matches()) {
				// Speeds are converted to knots and rounded: 05MPS gives 10, 20KMH gives 11, and
				// 12G25KT gives 12 with a gust of 25.
				double factor = m.group(5).equals("MPS") ? 1.943844 : m.group(5).equals("KMH") ? 0.539957 : 1.0;
				map.put("Wind_Direction", m.group(1));
				map.put("Wind_Speed_KT", String.format(Locale.US, "%.0f", Integer.parseInt(m.group(2)) * factor));
				if (m.group(4) != null) {
					map.put("Wind_Gust_KT", String.format(Locale.US, "%.0f", Integer.parseInt(m.group(4)) * factor));
				}
			} else if (VARWIND.matcher(t).matches()) {
				map.put("Variable_Wind_direction", "1");
			} else if (WHOLE.matcher(t).matches() && i + 1 < tokens.length && tokens[i + 1].matches("^\\d/\\d{1,2}SM$")) {
				// "1 1/2SM": the whole miles come first, the fraction is the next group
				map.put("Visibility_SM", decimal(Integer.parseInt(t) + fraction(tokens[i + 1].substring(0, tokens[i + 1].length() - 2))));
				i++;
			} else if ((m = VIS_SM.matcher(t)).matches() && (m.group(2) != null || m.group(3) != null)) {
				// P6SM gives 6 and M1/4SM gives 0.25; the P or M prefix is dropped.
				double sm = (m.group(2) != null ? Integer.parseInt(m.group(2)) : 0) + (m.group(3) != null ? fraction(m.group(3)) : 0);
				map.put("Visibility_SM", decimal(sm));
			} else if (t.equals("CAVOK")) {
				map.put("Visibility_M", "9999");
			} else if (VIS_M.matcher(t).matches() && !map.containsKey("Visibility_M")) {
				// Only the first four-digit visibility is kept, and an earlier CAVOK also blocks
				// it; 0800 is stored as 800.
				map.put("Visibility_M", String.valueOf(Integer.parseInt(t.substring(0, 4))));
			} else if ((m = VIS_KM.matcher(t)).matches()) {
				map.put("Visibility_KM", String.valueOf(Integer.parseInt(m.group(1))));
			} else if ((m = CLOUD.matcher(t)).matches()) {
				// Layers with an unknown height (///) are skipped, and at most six are numbered
				// from 1: BKN025 gives type BKN at 2500 feet.
				if (!m.group(2).equals("///") && layer < 6) {
					layer++;
					map.put(String.format(Locale.US, "Cloud_Layer_%d_Type", layer), m.group(1));
					map.put(String.format(Locale.US, "Cloud_Layer_%d_Height_Feet", layer), String.valueOf(Integer.parseInt(m.group(2)) * 100));
				}
			} else if ((m = TEMP.matcher(t)).matches()) {
				// M05/M07 gives -5 and -7; 18/ gives only the temperature.
				map.put("Temperature", whole(m.group(1)));
				if (m.group(2) != null) {
					map.put("DewPoint", whole(m.group(2)));
				}
			} else if ((m = ALT_IN.matcher(t)).matches()) {
				map.put("Inches_Altimeter", String.format(Locale.US, "%.2f", Integer.parseInt(m.group(1)) / 100.0));
			} else if ((m = ALT_HPA.matcher(t)).matches()) {
				map.put("HectoPasc_Altimeter", String.valueOf(Integer.parseInt(m.group(1))));
			} else if ((m = WEATHER.matcher(t)).matches() && (m.group(2) != null || m.group(3).length() > 0)) {
				// A group counts as weather only with a descriptor or at least one phenomenon, so
				// a lone intensity or VC is skipped; matching groups are joined with spaces in
				// report order.
				weather = weather.length() == 0 ? t : weather + " " + t;
			}
		}
		if (weather.length() > 0) {
			map.put("Weather", weather);
		}
		return map;
	}

	/** "M05" is -5, "18" is 18. */
	private String whole(String s) {
		return s.startsWith("M") ? String.valueOf(-Integer.parseInt(s.substring(1))) : String.valueOf(Integer.parseInt(s));
	}

	/** The remark T group: a sign digit (1 is below zero) and tenths of a degree. */
	private String tenths(String sign, String value) {
		return String.format(Locale.US, "%.1f", (sign.equals("1") ? -1 : 1) * Integer.parseInt(value) / 10.0);
	}

	private double fraction(String f) {
		String[] p = f.split("/");
		return Double.parseDouble(p[0]) / Double.parseDouble(p[1]);
	}

	private String decimal(double d) {
		// Whole values print without decimals; others get two places with one trailing zero
		// removed: 1.5 gives 1.5, 0.25 gives 0.25, 3 gives 3.
		return d == Math.floor(d) ? String.valueOf((long) d) : String.format(Locale.US, "%.2f", d).replaceAll("0$", "");
	}
}
