// Platform stand-in: lets list plugins swap the list's data provider.
package kd.bos.form.events;

import kd.bos.mvc.list.ListDataProvider;

public class BeforeCreateListDataProviderArgs {
    private ListDataProvider provider;

    public BeforeCreateListDataProviderArgs(ListDataProvider provider) {
        this.provider = provider;
    }

    public ListDataProvider getListDataProvider() {
        return provider;
    }

    public void setListDataProvider(ListDataProvider provider) {
        this.provider = provider;
    }
}
