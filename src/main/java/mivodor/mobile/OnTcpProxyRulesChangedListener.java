package mivodor.mobile;

/**
 * Passed to MivoDor.run. It receives the rules as a single string.
 */
public interface OnTcpProxyRulesChangedListener {
    void onTcpProxyRulesChanged(String rules);
}
