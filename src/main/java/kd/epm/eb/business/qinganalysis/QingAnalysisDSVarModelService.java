package kd.epm.eb.business.qinganalysis;

public class QingAnalysisDSVarModelService {

    private static final QingAnalysisDSVarModelService INSTANCE = new QingAnalysisDSVarModelService();

    public static QingAnalysisDSVarModelService getInstance() {
        return INSTANCE;
    }
}
