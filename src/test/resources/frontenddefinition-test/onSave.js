function onSave(config, state) {
  return config.active && state.dirty;
}
