// Sample macro script served by the cloud stand-in (not a real macro). It only reports that it runs.
console.log('Virgin Moon sample macro started');
