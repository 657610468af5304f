package kd.epm.eb.business.qinganalysis;

public class QingAnalysisDSVarService {

    private static final QingAnalysisDSVarService INSTANCE = new QingAnalysisDSVarService();

    public static QingAnalysisDSVarService getInstance() {
        return INSTANCE;
    }
}
