package kd.epm.eb.control.face;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.control.impl.model.BgControlScheme;

/**
 * Control parameter for a batch of bills of one entity, queried against one model.
 */
public interface IBatchControlParameter extends IControlParameter {

	/**
	 * Bill ids as strings. The batch implementation swaps a null set for an empty one.
	 */
	void setBizIds(Set<String> bizIds);

	Set<String> getBizIds();

	void setBizModelId(Long bizModelId);

	Long getBizModelId();

	void setBussModelId(Long bussModelId);

	Long getBussModelId();

	/**
	 * Control schemes by scheme group, loaded once for the whole batch.
	 */
	Map<String, Collection<BgControlScheme>> getSchemes();

	/**
	 * May stay null; BatchControlParameter holds null until this is called.
	 */
	void setSchemes(Map<String, Collection<BgControlScheme>> schemes);
}
