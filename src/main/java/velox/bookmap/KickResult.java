/*
 * Plain mutable holder that pairs a login status with a kicked-token count. The boxed count stays
 * null until it is set.
 */
package velox.bookmap;

public class KickResult {

  private LoginStatus result;
  private Integer tokensKicked;

  public LoginStatus getResult() {
    return result;
  }

  public void setResult(LoginStatus result) {
    this.result = result;
  }

  public Integer getTokensKicked() {
    return tokensKicked;
  }

  public void setTokensKicked(Integer tokensKicked) {
    this.tokensKicked = tokensKicked;
  }

}
