/*
 * Maps each supported tax domain between three external identifiers (a domain code, a lower-case
 * subtype and a fragment expected in file names) plus a display label. Lookup by code or subtype
 * uses hash maps built once from all constants when the class initialises; lookup by file name
 * scans the constants instead.
 */
package ch.admin.smclient.service;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

public enum ElmDomains {
  LA("TAX", "la", "Tax", "Lohnausweis"),
  QST("TAS", "qst", "TaxAtSource", "Quellensteuer Abrechnung"),
  XB("TAC", "txb", "TaxCrossborder", "Crossborder"),
  LA5("TAX5", "la5", "Tax5", "Lohnausweis"),
  QST5("TAS5", "qst5", "TaxAtSource5", "Quellensteuer Abrechnung 5"),
  XB5("TAC5", "txb5", "TaxCrossborder5", "Crossborder 5"),
  UC5("TUC5", "tuc5", "TUC5", "Unemployment Certificate 5"),
  ;

  /**
   * Collectors.toMap throws on a duplicate key, so each domain code must be unique or class
   * initialisation fails.
   */
  private static Map<String, ElmDomains> fromSwissdecDomainsMap =
      Arrays.stream(ElmDomains.values())
          .collect(Collectors.toMap(ElmDomains::getSwissdecDomain, Function.identity()));
  /**
   * Subtypes must likewise be unique.
   */
  private static Map<String, ElmDomains> fromSmcSubtypeMap =
      Arrays.stream(ElmDomains.values())
          .collect(Collectors.toMap(ElmDomains::getSmcSubtype, Function.identity()));

  /**
   * Tries an exact match first, then the upper-cased input, so "tax5" resolves to LA5. Unknown
   * codes return null, and a null argument throws when it is upper-cased.
   */
  public static ElmDomains fromSwissdecDomain(String swissdecDomain) {
    ElmDomains result = fromSwissdecDomainsMap.get(swissdecDomain);
    if (result == null) {
      result = fromSwissdecDomainsMap.get(swissdecDomain.toUpperCase(Locale.ROOT));
    }
    return result;
  }

  /**
   * Exact, case-sensitive match that returns null when nothing matches, so "QST" finds nothing
   * because the subtypes are lower-case.
   */
  public static ElmDomains fromSmcSubtype(String smcSubtype) {
    return fromSmcSubtypeMap.get(smcSubtype);
  }

  public static ElmDomains fromFilename(String filename) {
    // longest naming convention first, so "TaxAtSource5" wins over "Tax"
    Comparator<ElmDomains> byFileNamingConventionLength =
        Comparator.comparing(domain -> domain.getFileNamingConvention().length());
    // For "TaxAtSource5.xml", the fragments "TaxAtSource5", "TaxAtSource" and "Tax" all match, but
    // the 12-character one is tested first, so the result is QST5. A stable sort keeps declaration
    // order for ties, and a null filename yields null.
    return Arrays.stream(ElmDomains.values())
        .sorted(byFileNamingConventionLength.reversed())
        .filter(domain -> StringUtils.containsIgnoreCase(filename, domain.getFileNamingConvention()))
        .findFirst()
        .orElse(null);
  }

  @NonNull private String swissdecDomain;
  @NonNull private String smcSubtype;
  @NonNull private String fileNamingConvention;
  @NonNull private String displayName;

  private ElmDomains(
      @NonNull String swissdecDomain,
      @NonNull String smcSubtype,
      @NonNull String fileNamingConvention,
      @NonNull String displayName) {
    // Rejects a null argument, using the parameter name as the message.
    if (swissdecDomain == null) throw new NullPointerException("swissdecDomain");
    if (smcSubtype == null) throw new NullPointerException("smcSubtype");
    if (fileNamingConvention == null) throw new NullPointerException("fileNamingConvention");
    if (displayName == null) throw new NullPointerException("displayName");
    this.swissdecDomain = swissdecDomain;
    this.smcSubtype = smcSubtype;
    this.fileNamingConvention = fileNamingConvention;
    this.displayName = displayName;
  }

  @NonNull
  public String getSwissdecDomain() {
    return this.swissdecDomain;
  }

  @NonNull
  public String getSmcSubtype() {
    return this.smcSubtype;
  }

  @NonNull
  public String getFileNamingConvention() {
    return this.fileNamingConvention;
  }

  @NonNull
  public String getDisplayName() {
    return this.displayName;
  }
}
