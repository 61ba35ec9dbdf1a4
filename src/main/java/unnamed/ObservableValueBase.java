package unnamed;

abstract public class ObservableValueBase extends BaseBinding implements Valuable {

    /**
     * All constructor arguments are passed unchanged to BaseBinding.
     */
    public ObservableValueBase(Object source, Class sourceType, String sourceMemberName, String sourcePropertyName,
            int targetType) {
        super(source, sourceType, sourceMemberName, sourcePropertyName, targetType);
    }

    @Override
    public Object getValue() { return get(); };

    @Override
    public Flow toFlow() {
        // The flow is built from this object, and getValue delegates to get().
        return FlowUtil.create(this);
    }
}
